/*
 * Row model for the bookmark table, covering both shelf entries and in-book bookmarks. Two
 * getStruct factories build new unsynced records: one from a BookInfo when a book goes on the
 * shelf, and one from a ReaderBook at a reading position. fromCursor reads a full row, and
 * toContentValues writes it back while leaving out empty text. BookMarkResponse converts in-book
 * bookmarks to the network format and back. Times are kept as local-time text in yyyy-MM-dd
 * HH:mm:ss form.
 */
package com.quavivex.android.ILYReader.bean;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.quavivex.android.ILYReader.reader.ReaderBook;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 书签表bookmark的一行：bookmarkType 0 为书架上的一本书（阅读记录），1 为书内书签
 */
public class BookMark {
	/** 数据库id */
	public int id;
	/**
	 * Book id as text. getStruct converts BookInfo's int id with String.valueOf.
	 */
	public String contentID;
	public int chapterID;
	public int position;
	public String contentName;
	/**
	 * Fee type as text. "0" means whole-book purchase when bookType is derived from it.
	 */
	public String feeType;
	/** 0 可阅读 1 阅读受限 */
	public Integer limitType = 0;
	public int groupId;
	/** 书架编辑时是否选中，不入库 */
	public boolean isSelected;

	private String userID;
	private String bookmarkID;
	private String bookmarkName;
	private String chapterName;
	private String createTime;
	private String recentReadTime;
	private String decodeKey;
	private String builder;
	private String bookType;
	private String logoUrl;
	private String author;
	private String feeStart;
	private String outBookId;
	private String filePath;
	private String contentFormatType;
	private String priceLeDou;
	private String promotionPriceLeDou;
	private String limitPriceLeDou;
	/**
	 * Stays 0 (shelf entry) unless set. BookMarkResponse.toBookMark sets it to 1 for in-book
	 * bookmarks.
	 */
	private int bookmarkType;
	/**
	 * 1 marks a record deleted locally. BookMarkResponse turns such a record into a "delete"
	 * request.
	 */
	private int softDelete;
	private int status;
	private int sourceType;
	private int cpid;
	private int isFee;
	private int isRecentRead;
	/**
	 * Stored as the integer 1 or 0 in the isOrder column.
	 */
	private boolean isOrder;
	/**
	 * Read from the column named max. Null means the chapter count is unknown, and then
	 * toContentValues leaves the column out.
	 */
	private Integer chapterSize;
	private int probationFlg;
	private int sequence;
	private int updateStatus;
	private String updateTime;

	/**
	 * 由书籍详情构建书架记录（bookmarkType 0，status -1 待同步）
	 */
	public static BookMark getStruct(BookInfo info, String contentFormatType, String userId) {
		// The new record keeps chapterID and position at 0 and bookmarkType at 0.
		BookMark mark = new BookMark();
		mark.contentID = String.valueOf(info.bookId);
		mark.contentFormatType = contentFormatType;
		mark.userID = userId;
		mark.contentName = info.bookName;
		mark.author = info.author;
		mark.logoUrl = info.coverPath;
		mark.filePath = info.filePath;
		mark.outBookId = info.outBookId;
		// The int becomes text, for example 0 becomes "0", which the bookType rule below tests.
		mark.feeType = info.feeType + "";
		mark.feeStart = info.feeStart;
		mark.isFee = info.isFee;
		mark.isOrder = info.isOrder;
		mark.limitType = Integer.valueOf(info.limitType);
		mark.cpid = info.cpid;
		// Integer.parseInt throws NumberFormatException for null or non-numeric text, so
		// sourceType then stays 0.
		try {
			mark.sourceType = Integer.parseInt(info.sourceType);
		} catch (NumberFormatException e) {
		}
		// 与云端拉取的规则一致：feeType 0 整本购买，其他按章
		mark.bookType = "0".equals(mark.feeType) ? "0" : "1";
		// Coin prices are stored as text, for example 30 becomes "30".
		mark.priceLeDou = String.valueOf(info.priceCoin);
		mark.promotionPriceLeDou = String.valueOf(info.promotionPriceCoin);
		mark.limitPriceLeDou = String.valueOf(info.limitPriceCoin);
		mark.status = -1;
		// Fixed builder value here, whereas the reader overload takes builder from its caller.
		mark.builder = "quavivex";
		// Both times come from a single now() call, so a new record has identical creation and
		// last-read times.
		mark.createTime = now();
		mark.recentReadTime = mark.createTime;
		return mark;
	}

	/**
	 * 由阅读中的书构建记录，position为-1时由阅读视图填入
	 */
	public static BookMark getStruct(String userId, ReaderBook book, int chapter, int position, String builder) {
		// bookmarkType is left at 0 here. Callers that want an in-book bookmark change it
		// afterwards.
		BookMark mark = new BookMark();
		mark.userID = userId;
		mark.contentID = book.getBookId();
		mark.chapterID = chapter;
		mark.position = position;
		mark.builder = builder;
		mark.contentName = book.getBookName();
		mark.author = book.getAuthor();
		mark.logoUrl = book.getCoverPath();
		mark.bookType = book.getBookType();
		mark.feeType = book.getFeeType();
		mark.feeStart = book.getFeeStart();
		mark.isFee = book.getIsFee();
		mark.isOrder = book.isOrder();
		// A missing limit type becomes 0, the readable state.
		mark.limitType = book.getLimitType() == null ? 0 : book.getLimitType();
		mark.outBookId = book.getOutBookId();
		mark.cpid = book.getCpid();
		mark.contentFormatType = book.getBookFormatType();
		mark.priceLeDou = book.getPriceLeDou();
		mark.promotionPriceLeDou = book.getPricePromotionLeDou();
		mark.limitPriceLeDou = book.getPriceLimitLeDou();
		mark.status = -1;
		mark.createTime = now();
		mark.recentReadTime = mark.createTime;
		return mark;
	}

	public static BookMark getStruct(String userId, ReaderBook book, int chapter, String builder) {
		// Passes -1 as the position, which the reading view replaces with the real offset.
		return getStruct(userId, book, chapter, -1, builder);
	}

	private static String now() {
		// A fresh formatter on each call avoids sharing a SimpleDateFormat, which is not
		// thread-safe. It uses the device's default time zone and locale.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/**
	 * The cursor must supply every column read here, including max. A missing column makes
	 * getColumnIndex return -1 and the read fails.
	 */
	public void fromCursor(Cursor c) {
		id = c.getInt(c.getColumnIndex("id"));
		contentID = c.getString(c.getColumnIndex("contentID"));
		chapterID = c.getInt(c.getColumnIndex("chapterID"));
		position = c.getInt(c.getColumnIndex("position"));
		bookmarkType = c.getInt(c.getColumnIndex("bookmarkType"));
		userID = c.getString(c.getColumnIndex("userID"));
		softDelete = c.getInt(c.getColumnIndex("softDelete"));
		status = c.getInt(c.getColumnIndex("status"));
		decodeKey = c.getString(c.getColumnIndex("decodeKey"));
		// Only a stored 1 counts as ordered; any other value reads as false.
		isOrder = c.getInt(c.getColumnIndex("isOrder")) == 1;
		groupId = c.getInt(c.getColumnIndex("groupId"));
		isRecentRead = c.getInt(c.getColumnIndex("is_recent_read"));
		recentReadTime = c.getString(c.getColumnIndex("recentReadTime"));
		createTime = c.getString(c.getColumnIndex("createTime"));
		bookmarkID = c.getString(c.getColumnIndex("bookmarkID"));
		builder = c.getString(c.getColumnIndex("builder"));
		bookType = c.getString(c.getColumnIndex("bookType"));
		int max = c.getColumnIndex("max");
		// Keeps a database null as null instead of 0, so writing the record back does not
		// overwrite max with 0.
		chapterSize = c.isNull(max) ? null : c.getInt(max);
		contentName = c.getString(c.getColumnIndex("contentName"));
		author = c.getString(c.getColumnIndex("author"));
		bookmarkName = c.getString(c.getColumnIndex("bookmarkName"));
		chapterName = c.getString(c.getColumnIndex("chapterName"));
		logoUrl = c.getString(c.getColumnIndex("logoUrl"));
		feeType = c.getString(c.getColumnIndex("feeType"));
		isFee = c.getInt(c.getColumnIndex("isFee"));
		feeStart = c.getString(c.getColumnIndex("feeStart"));
		filePath = c.getString(c.getColumnIndex("filePath"));
		outBookId = c.getString(c.getColumnIndex("outBookId"));
		sourceType = c.getInt(c.getColumnIndex("sourceType"));
		limitType = c.getInt(c.getColumnIndex("limitType"));
		cpid = c.getInt(c.getColumnIndex("cpid"));
		contentFormatType = c.getString(c.getColumnIndex("contentFormatType"));
		priceLeDou = c.getString(c.getColumnIndex("priceLeDou"));
		promotionPriceLeDou = c.getString(c.getColumnIndex("promotionPriceLeDou"));
		limitPriceLeDou = c.getString(c.getColumnIndex("limitPriceLeDou"));
	}

	/**
	 * Never writes id. Empty texts and a null chapter size are left out, so an update keeps the
	 * stored values (as GroupMessage does).
	 */
	public ContentValues toContentValues() {
		// Integer columns are written unconditionally. An update therefore sets them to this
		// object's values even if they were never loaded; for example, a fresh object writes
		// position 0 and softDelete 0.
		ContentValues v = new ContentValues();
		putText(v, "contentID", contentID);
		v.put("chapterID", chapterID);
		v.put("position", position);
		v.put("bookmarkType", bookmarkType);
		putText(v, "userID", userID);
		v.put("softDelete", softDelete);
		v.put("status", status);
		putText(v, "decodeKey", decodeKey);
		// Encoded as 1 or 0, matching the check in fromCursor.
		v.put("isOrder", isOrder ? 1 : 0);
		v.put("groupId", groupId);
		v.put("is_recent_read", isRecentRead);
		putText(v, "recentReadTime", recentReadTime);
		putText(v, "createTime", createTime);
		putText(v, "bookmarkID", bookmarkID);
		putText(v, "builder", builder);
		putText(v, "bookType", bookType);
		// A null chapter count leaves max out, so an update keeps the stored count.
		if (chapterSize != null) {
			v.put("max", chapterSize);
		}
		putText(v, "contentName", contentName);
		putText(v, "author", author);
		putText(v, "bookmarkName", bookmarkName);
		putText(v, "chapterName", chapterName);
		putText(v, "logoUrl", logoUrl);
		putText(v, "feeType", feeType);
		v.put("isFee", isFee);
		putText(v, "feeStart", feeStart);
		putText(v, "filePath", filePath);
		putText(v, "outBookId", outBookId);
		v.put("sourceType", sourceType);
		// Writes 0 for a null limit type, so the column never receives null from here.
		v.put("limitType", limitType == null ? 0 : limitType);
		v.put("cpid", cpid);
		putText(v, "contentFormatType", contentFormatType);
		putText(v, "priceLeDou", priceLeDou);
		putText(v, "promotionPriceLeDou", promotionPriceLeDou);
		putText(v, "limitPriceLeDou", limitPriceLeDou);
		return v;
	}

	private static void putText(ContentValues v, String column, String value) {
		// TextUtils.isEmpty treats null and "" alike, so a text column cannot be set to empty
		// through this method.
		if (!TextUtils.isEmpty(value)) {
			v.put(column, value);
		}
	}

	public int getId() { return id; }

	public String getContentID() { return contentID; }
	public void setContentID(String contentID) { this.contentID = contentID; }

	public String getUserID() { return userID; }
	public void setUserID(String userID) { this.userID = userID; }

	public String getBookmarkID() { return bookmarkID; }
	public void setBookmarkID(String bookmarkID) { this.bookmarkID = bookmarkID; }

	public String getBookmarkName() { return bookmarkName; }
	public void setBookmarkName(String bookmarkName) { this.bookmarkName = bookmarkName; }

	public String getChapterName() { return chapterName; }
	public void setChapterName(String chapterName) { this.chapterName = chapterName; }

	public String getCreateTime() { return createTime; }
	public void setCreateTime(String createTime) { this.createTime = createTime; }

	public String getRecentReadTime() { return recentReadTime; }
	public void setRecentReadTime(String recentReadTime) { this.recentReadTime = recentReadTime; }

	public String getDecodeKey() { return decodeKey; }
	public void setDecodeKey(String decodeKey) { this.decodeKey = decodeKey; }

	public String getBuilder() { return builder; }
	public void setBuilder(String builder) { this.builder = builder; }

	public String getBookType() { return bookType; }
	public void setBookType(String bookType) { this.bookType = bookType; }

	public String getContentName() { return contentName; }
	public void setContentName(String contentName) { this.contentName = contentName; }

	public String getLogoUrl() { return logoUrl; }
	public void setLogoUrl(String logoUrl) { this.logoUrl = logoUrl; }

	public String getAuthor() { return author; }
	public void setAuthor(String author) { this.author = author; }

	public String getFeeType() { return feeType; }
	public void setFeeType(String feeType) { this.feeType = feeType; }

	public String getFeeStart() { return feeStart; }
	public void setFeeStart(String feeStart) { this.feeStart = feeStart; }

	public String getOutBookId() { return outBookId; }
	public void setOutBookId(String outBookId) { this.outBookId = outBookId; }

	public String getFilePath() { return filePath; }
	public void setFilePath(String filePath) { this.filePath = filePath; }

	public String getContentFormatType() { return contentFormatType; }

	public String getPriceLeDou() { return priceLeDou; }

	public String getPromotionPriceLeDou() { return promotionPriceLeDou; }

	public String getLimitPriceLeDou() { return limitPriceLeDou; }

	public int getChapterID() { return chapterID; }
	public void setChapterID(int chapterID) { this.chapterID = chapterID; }

	public int getPosition() { return position; }
	public void setPosition(int position) { this.position = position; }

	public int getBookmarkType() { return bookmarkType; }
	public void setBookmarkType(int bookmarkType) { this.bookmarkType = bookmarkType; }

	public int getSoftDelete() { return softDelete; }
	public void setSoftDelete(int softDelete) { this.softDelete = softDelete; }

	public int getStatus() { return status; }
	public void setStatus(int status) { this.status = status; }

	public int getSourceType() { return sourceType; }
	public void setSourceType(int sourceType) { this.sourceType = sourceType; }

	public int getCpid() { return cpid; }

	public int getIsFee() { return isFee; }
	public void setIsFee(int isFee) { this.isFee = isFee; }

	public boolean getIsOrder() { return isOrder; }
	public void setIsOrder(boolean isOrder) { this.isOrder = isOrder; }

	public void setIsRecentRead(int isRecentRead) { this.isRecentRead = isRecentRead; }

	public Integer getChapterSize() { return chapterSize; }
	public void setChapterSize(Integer chapterSize) { this.chapterSize = chapterSize; }

	public Integer getLimitType() { return limitType; }
	public void setLimitType(Integer limitType) { this.limitType = limitType; }

	public void setGroupId(int groupId) { this.groupId = groupId; }

	public void setProbationFlg(int probationFlg) { this.probationFlg = probationFlg; }

	public void setSequence(int sequence) { this.sequence = sequence; }

	public void setUpdateStatus(int updateStatus) { this.updateStatus = updateStatus; }

	public void setUpdateTime(String updateTime) { this.updateTime = updateTime; }
}
