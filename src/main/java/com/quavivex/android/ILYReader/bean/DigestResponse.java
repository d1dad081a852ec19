/*
 * Converts digests in both directions between local BookDigests and the network form: the
 * constructor builds request entries, and toBookDigest rebuilds local records from server entries.
 */
package com.quavivex.android.ILYReader.bean;

/**
 * 书摘的网络格式：同步时由本地书摘生成（serial为在请求列表中的序号），查询时由服务器返回
 */
public class DigestResponse {
	private String noteId;
	private String userId;
	private String bookId;
	private int chapterId;
	private int start;
	private int end;
	private String sourceContent;
	private String noteContent;
	private long updateDate;
	private int backColor;
	private int serial;
	/** add / update / delete */
	private String action;

	public DigestResponse(BookDigests digest, int serial, String uid) {
		this.noteId = digest.serverId;
		this.userId = uid;
		this.bookId = digest.contentId;
		this.chapterId = digest.chaptersId;
		this.start = digest.position;
		// Position and count become a start/end pair, so position 10 with count 5 gives start 10
		// and end 15.
		this.end = digest.position + digest.count;
		this.sourceContent = digest.content;
		this.noteContent = digest.msg;
		this.updateDate = digest.date;
		this.backColor = digest.mBGColor;
		this.serial = serial;
		// Action -1 maps to "add", 0 maps to "delete", and any other value maps to "update".
		this.action = digest.action == -1 ? "add" : digest.action == 0 ? "delete" : "update";
	}

	public BookDigests toBookDigest() {
		BookDigests digest = new BookDigests();
		digest.serverId = noteId;
		digest.userID = userId;
		digest.contentId = bookId;
		digest.chaptersId = chapterId;
		digest.position = start;
		digest.count = end - start;
		digest.content = sourceContent;
		digest.msg = noteContent;
		digest.date = updateDate;
		digest.mBGColor = backColor;
		// Any action other than "add" or "delete", null included, becomes 1, so a local action of
		// 2 comes back as 1; status is always set to 1.
		digest.action = "add".equals(action) ? -1 : "delete".equals(action) ? 0 : 1;
		digest.status = 1;
		return digest;
	}
}
