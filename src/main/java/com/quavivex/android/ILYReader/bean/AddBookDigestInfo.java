/*
 * Result of adding a book digest on the server, read through two getters only.
 */
package com.quavivex.android.ILYReader.bean;

/**
 * 新增书摘结果，成功时带服务器的书摘id
 */
public class AddBookDigestInfo {
	private boolean success;
	private String noteId;

	public boolean isSuccess() { return success; }

	public String getNoteId() { return noteId; }
}
