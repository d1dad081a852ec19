/*
 * Result of adding or editing a shelf book or a group; the private fields have no setters, so only
 * reflective parsing fills them.
 */
package com.quavivex.android.ILYReader.bean;

/**
 * 书架书籍（系统书签）或分组新增/修改的结果：code 0 表示成功
 */
public class SystemBookMarkAddResponseInfo {
	private int code;
	private String desc;
	private String bookMarkId;
	public int groupId;

	public int getCode() { return code; }

	public String getDesc() { return desc; }

	public String getBookMarkId() { return bookMarkId; }

	public int getGroupId() { return groupId; }
}
