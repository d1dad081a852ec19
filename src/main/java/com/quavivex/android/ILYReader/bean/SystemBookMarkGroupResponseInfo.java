/*
 * Plain record of one cloud shelf group, with its name, default flag, book total and creation
 * time.
 */
package com.quavivex.android.ILYReader.bean;

/**
 * 云端的书架分组
 */
public class SystemBookMarkGroupResponseInfo {
	public int groupId;
	public String groupName;
	public int isDefault;
	public int bookTotal;
	public String createTime;

	public int getGroupId() { return groupId; }
}
