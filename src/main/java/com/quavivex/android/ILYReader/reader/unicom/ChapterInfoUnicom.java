/*
 * JSON-mapped chapter entry of a Unicom catalog, converted by toBookCatalog into the app's
 * BookCatalog.
 */
package com.quavivex.android.ILYReader.reader.unicom;

import com.quavivex.android.ILYReader.bean.BookCatalog;

import json.JsonField;

import java.io.Serializable;

/**
 * 联通阅读的一章
 */
public class ChapterInfoUnicom implements Serializable {

	@JsonField
	private String chapterallindex;

	@JsonField
	private String chaptertitle;

	@JsonField
	private Integer chapterseno;

	@JsonField
	private Integer volumeallindex;

	/**
	 * 转成本地目录项：id 为章节全局索引，pid 为所在卷，sequence 为章节序号（取正文时依次传回）
	 */
	public BookCatalog toBookCatalog() {
		BookCatalog catalog = new BookCatalog();
		catalog.id = chapterallindex;
		catalog.name = chaptertitle;
		// A missing chapter number or volume index becomes 0 rather than throwing on unboxing.
		catalog.sequence = chapterseno == null ? 0 : chapterseno;
		catalog.pid = volumeallindex == null ? 0 : volumeallindex;
		return catalog;
	}
}
