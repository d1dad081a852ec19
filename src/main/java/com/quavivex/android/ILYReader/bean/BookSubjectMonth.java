/*
 * Serializable record of a subscribed monthly subject: its identity, picture, book count, memo and
 * end date.
 */
package com.quavivex.android.ILYReader.bean;

import java.io.Serializable;

/**
 * 已订阅的包月专题
 */
public class BookSubjectMonth implements Serializable {

	public String subjectId;

	public String subjectName;

	public String subjectPic;

	public int bookNum;

	public String memo;

	public String endDate;
}
