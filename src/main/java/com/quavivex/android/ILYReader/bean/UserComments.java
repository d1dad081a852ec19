/*
 * Pairs one comment with the book it belongs to. A cover path appears both here and inside
 * bookInfoVo.
 */
package com.quavivex.android.ILYReader.bean;

import json.JsonField;

import java.io.Serializable;

/**
 * 用户和单条评论实体类
 */
public class UserComments implements Serializable {

	@JsonField
	public EbookCommentBaen bookComment;

	/** 图书封面路径 */
	@JsonField
	public String coverPath;
	/**
	 * The type of bookInfoVo is a static nested class, so it needs no enclosing UserComments
	 * instance.
	 */
	@JsonField
	public BookInfoVo bookInfoVo;

	/**
	 * 图书信息
	 */
	public static class BookInfoVo implements Serializable {

		@JsonField
		public int bookId;

		@JsonField
		public String bookName;

		/** 图书封面路径 */
		@JsonField
		public String coverPath;
	}

}
