/*
 * Book digest model that moves between code and the book_digests table. newDigest builds a pending
 * local entry from a text selection. fromCursor reads a row, and toContentValues writes one with
 * the same twelve columns. action and status together record what still has to be synced with the
 * server.
 */
package com.quavivex.android.ILYReader.bean;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * 书摘（批注），表book_digests的一行
 */
public class BookDigests {
	String contentId;
	int chaptersId;
	int position;
	/** 选中文字的长度 */
	int count;
	String userID;
	/** 选中的原文 */
	String content;
	/** 批注内容 */
	String msg;
	long date;
	/**
	 * The server's id for this digest, unset until a sync assigns one.
	 */
	String serverId;
	/** -1 新增，1 修改，0 删除（等待服务器确认） */
	int action;
	/** 1 已同步，-1 待同步 */
	int status;
	/**
	 * Only set here; it is not stored in the table.
	 */
	int position4Txt;
	public int mBGColor;

	/** 选区写成的新书摘，待同步 */
	public static BookDigests newDigest(String contentId, int chaptersId, int position, String userID, String content, String msg) {
		BookDigests d = new BookDigests();
		d.contentId = contentId;
		d.chaptersId = chaptersId;
		d.position = position;
		// The length counts UTF-16 units of the selected text. content must be non-null, or this
		// line throws NullPointerException.
		d.count = content.length();
		d.userID = userID;
		d.content = content;
		d.msg = msg;
		// Epoch milliseconds at creation, stored in the date column as a long.
		d.date = System.currentTimeMillis();
		// status -1 with action -1 marks a brand-new entry that has not reached the server.
		d.status = -1;
		d.action = -1;
		return d;
	}

	/**
	 * The cursor must provide all twelve columns. A missing one makes getColumnIndex return -1 and
	 * the read fails.
	 */
	public void fromCursor(Cursor c) {
		contentId = c.getString(c.getColumnIndex("content_id"));
		chaptersId = c.getInt(c.getColumnIndex("chapters_id"));
		position = c.getInt(c.getColumnIndex("position"));
		userID = c.getString(c.getColumnIndex("userid"));
		status = c.getInt(c.getColumnIndex("status"));
		action = c.getInt(c.getColumnIndex("action"));
		serverId = c.getString(c.getColumnIndex("server_id"));
		count = c.getInt(c.getColumnIndex("count"));
		content = c.getString(c.getColumnIndex("content"));
		msg = c.getString(c.getColumnIndex("msg"));
		date = c.getLong(c.getColumnIndex("date"));
		mBGColor = c.getInt(c.getColumnIndex("bg_color"));
	}

	public ContentValues toContentValues() {
		ContentValues v = new ContentValues();
		v.put("content_id", contentId);
		v.put("chapters_id", chaptersId);
		v.put("position", position);
		v.put("userid", userID);
		v.put("status", status);
		v.put("action", action);
		// Written even when null, so an update clears a stored server id if this object has none.
		v.put("server_id", serverId);
		v.put("count", count);
		v.put("content", content);
		v.put("msg", msg);
		v.put("date", date);
		v.put("bg_color", mBGColor);
		return v;
	}

	public String getContentId() { return contentId; }

	public int getChaptersId() { return chaptersId; }

	public int getPosition() { return position; }

	public String getUserID() { return userID; }

	public int getAction() { return action; }
	public void setAction(int action) { this.action = action; }

	public String getServerId() { return serverId; }
	public void setServerId(String serverId) { this.serverId = serverId; }

	public void setStatus(int status) { this.status = status; }

	public int getCount() { return count; }

	public String getContent() { return content; }

	public String getMsg() { return msg; }

	public long getDate() { return date; }

	public int getBGColor() { return mBGColor; }
	public void setBGColor(int color) { this.mBGColor = color; }

	public void setPosition4Txt(int position4Txt) { this.position4Txt = position4Txt; }
}
