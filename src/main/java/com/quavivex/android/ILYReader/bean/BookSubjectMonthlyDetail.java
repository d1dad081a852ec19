/*
 * Serializable detail of a monthly subject package: its description, price and subscription state,
 * plus its books as nested TBook entries.
 */
package com.quavivex.android.ILYReader.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 包月专题详情
 */
public class BookSubjectMonthlyDetail implements Serializable {

	public String subjectId;

	public String subjectName;

	public String subjectPic;

	public String subjectIntro;

	public int bookNum;

	public String packageType;

	/** 包月价格（元） */
	public String packagePrice;

	/** 2 为已订阅 */
	public int isPayment;

	/** 到期时间 yyyy-MM-dd HH:mm:ss */
	public String endDate;

	public List<TBook> bookList;

	/**
	 * Slim per-book entry inside the package list, where serialProp is an int code rather than a
	 * string.
	 */
	public static class TBook implements Serializable {

		public int bookId;

		public String bookName;

		public String author;

		public String coverPath;

		public String introduce;

		/** 1 已完结，2 连载 */
		public int serialProp;
	}
}
