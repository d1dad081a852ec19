package com.quavivex.android.ILYReader.reader;

/**
 * 阅读菜单的监听者
 */
public interface ReaderListener {
}
