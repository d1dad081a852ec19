/*
 * Read-only record of one book on the cloud shelf: its identity, cover, fee details, chapter,
 * position and sequence values, and update status. The fields have no setters, so only reflective
 * parsing fills them.
 */
package com.quavivex.android.ILYReader.bean;

/**
 * 云端书架上的一本书（系统书签）
 */
public class SystemBookMarkResponseInfo {
	private String bookMarkId;
	private String bookId;
	private String bookName;
	private String author;
	private String coverPath;
	private String bookKey;
	private String feeType;
	private String feeStart;
	private int isFee;
	private boolean probationFlg;
	private int chapterId;
	private int position;
	private int sequence;
	private int sourceType;
	private int updateStatus;
	private String updateTime;
	private String outBookId;
	private String filePath;
	/**
	 * Because it is boxed, limitType stays null when the value is absent instead of defaulting to
	 * 0; unboxing the getter's null result throws NullPointerException.
	 */
	private Integer limitType;

	public String getBookMarkId() { return bookMarkId; }

	public String getBookId() { return bookId; }

	public String getBookName() { return bookName; }

	public String getAuthor() { return author; }

	public String getCoverPath() { return coverPath; }

	public String getBookKey() { return bookKey; }

	public String getFeeType() { return feeType; }

	public String getFeeStart() { return feeStart; }

	public int getIsFee() { return isFee; }

	public boolean getProbationFlg() { return probationFlg; }

	public int getChapterId() { return chapterId; }

	public int getPosition() { return position; }

	public int getSequence() { return sequence; }

	public int getSourceType() { return sourceType; }

	public int getUpdateStatus() { return updateStatus; }

	public String getUpdateTime() { return updateTime; }

	public String getOutBookId() { return outBookId; }

	public String getFilePath() { return filePath; }

	public Integer getLimitType() { return limitType; }
}
