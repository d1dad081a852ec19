/*
 * Response wrapper whose only field is the list of system marks returned for a group.
 */
package com.quavivex.android.ILYReader.bean;

import java.util.List;

/**
 * 云端分组下的书籍
 */
public class BookGroupMarkResponse {
	public List<SystemBookMarkResponseInfo> systemMarks;
}
