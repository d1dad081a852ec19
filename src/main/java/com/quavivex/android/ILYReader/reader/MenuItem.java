/*
 * Plain holder for a reader menu entry's icon resource, label and int type.
 */
package com.quavivex.android.ILYReader.reader;

/**
 * 阅读菜单项：图标、名称与类型
 */
public class MenuItem {
    public int iconRes;
    public String name;
    public int type;
}
