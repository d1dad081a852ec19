/*
 * Serializable book record with only public fields. BookMark.getStruct copies many of them into a
 * shelf entry.
 */
package com.quavivex.android.ILYReader.bean;

import java.io.Serializable;

/**
 * 图书信息：书城列表、搜索、详情与书架共用
 */
public class BookInfo implements Serializable {

	public int bookId;

	public String bookName;

	public String author;

	/** 图书封面路径 */
	public String coverPath;

	public String introduce;

	public String keyword;

	public String publisher;

	/** 图书分类 */
	public String bookType;

	/** 连载属性 */
	public String serialProp;

	/** 完结状态 */
	public String isComplete;

	public int isPublish;

	/** 星级，满分 10 */
	public int starLevel;

	public int readerCount;

	public int rewardValue;

	public int monthTotal;

	public int flowerTotal;

	public int wordNum;

	/**
	 * Numeric timestamp, unlike the text times kept in BookMark.
	 */
	public long updateTime;

	/** 来源，"6" 为联通书城 */
	public String sourceType;

	public String sourceTypeStr;

	/** 外部书城的书号 */
	public String outBookId;

	public int cpid;

	/** 0 免费，2 按本收费 */
	public int isFee;

	/**
	 * Becomes BookMark.feeType as text, where "0" selects whole-book purchase.
	 */
	public int feeType;

	/** 开始收费的章节 */
	public String feeStart;

	public boolean isOrder;

	/** 1 为限时免费 */
	public int limitType;

	/**
	 * Whole coin amounts that BookMark.getStruct stores as text, for example 30 becomes "30".
	 */
	public int priceCoin;

	public int promotionPriceCoin;

	public int limitPriceCoin;

	/** 所属包月专题 */
	public String subjectId;

	public String filePath;
}
