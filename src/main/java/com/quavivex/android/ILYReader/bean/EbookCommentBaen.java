/*
 * Serializable holder for one book comment from the server, with every field marked for JSON
 * mapping.
 */
package com.quavivex.android.ILYReader.bean;

import json.JsonField;

import java.io.Serializable;

/**
 * 图书评论实体类
 */
public class EbookCommentBaen implements Serializable{
	public static final String INTENTNAME = "EbookCommentBaen";
	@JsonField
	public int id;
	@JsonField
	public int bookId;
	@JsonField
	public int userId;
	@JsonField
	public String title;
	@JsonField
	public String content;
	@JsonField
	public int starsNum;
	@JsonField
	public int supportNum;
	@JsonField
	public int manualSupportNum;
	/**
	 * The support state is an int rather than a boolean, so it is read as a number.
	 */
	@JsonField
	public int isSupport;
	@JsonField
	public String username;
	@JsonField
	public String userIcon;
	@JsonField
	public int isVip;
	@JsonField
	public int commentSource;
	@JsonField
	public String createTime;
	@JsonField
	public int commentReplyNum;
}
