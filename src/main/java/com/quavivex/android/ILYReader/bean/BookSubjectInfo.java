/*
 * Serializable record of one subject as shown in store banners, free-subject lists and subject
 * detail, with its books held in bookList.
 */
package com.quavivex.android.ILYReader.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 专题：书城横幅、免费专题与专题详情
 */
public class BookSubjectInfo implements Serializable {

	public String subjectId;

	public String subjectName;

	public String subjectPic;

	public String subjectIntro;

	/** "3" 为网页专题，memo 为网址 */
	public String type;

	public String memo;

	public List<BookInfo> bookList;
}
