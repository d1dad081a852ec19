/*
 * Network form of an in-book bookmark. The constructor turns a local BookMark into a request item,
 * taking the action from softDelete and from whether a server id exists. toBookMark rebuilds a
 * local in-book record from an item the server returns.
 */
package com.quavivex.android.ILYReader.bean;

/**
 * 书内书签的网络格式：同步请求中每项由本地书签生成（clientTagId为在请求列表中的序号），
 * 服务器返回时action为"true"表示该项成功
 */
public class BookMarkResponse {
	/** 添加书签接口返回的书签id */
	private String userTagId;
	/**
	 * The server's bookmark id. Null or empty means the bookmark has not been uploaded yet.
	 */
	private String userBookTagId;
	private String userId;
	private String bookId;
	private String tagName;
	private int chapterId;
	private String chapterName;
	private int position;
	private String createTime;
	private int clientTagId;
	/** 请求：add / update / delete；返回：true 表示成功 */
	private String action;

	public BookMarkResponse(BookMark mark, int clientTagId, String uid) {
		this.userBookTagId = mark.getBookmarkID();
		this.userId = uid;
		this.bookId = mark.getContentID();
		this.tagName = mark.getBookmarkName();
		this.chapterId = mark.getChapterID();
		this.chapterName = mark.getChapterName();
		this.position = mark.getPosition();
		this.createTime = mark.getCreateTime();
		this.clientTagId = clientTagId;
		// A soft-deleted mark sends "delete" even when it has no server id.
		if (mark.getSoftDelete() == 1) {
			this.action = "delete";
		} else {
			// For example, a null or empty bookmarkID gives "add", and any non-empty id gives
			// "update".
			this.action = mark.getBookmarkID() == null || mark.getBookmarkID().length() == 0 ? "add" : "update";
		}
	}

	/**
	 * 书内书签（bookmarkType 1）
	 */
	public BookMark toBookMark() {
		// Only userBookTagId becomes the bookmarkID; userTagId and clientTagId are not carried
		// over, and softDelete and status stay 0.
		BookMark mark = new BookMark();
		mark.setBookmarkType(1);
		mark.setBookmarkID(userBookTagId);
		mark.setUserID(userId);
		mark.setContentID(bookId);
		mark.setBookmarkName(tagName);
		mark.setChapterID(chapterId);
		mark.setChapterName(chapterName);
		mark.setPosition(position);
		mark.setCreateTime(createTime);
		return mark;
	}

	public String getUserTagId() { return userTagId; }

	public String getUserBookTagId() { return userBookTagId; }

	public int getClientTagId() { return clientTagId; }

	public String getAction() { return action; }
}
