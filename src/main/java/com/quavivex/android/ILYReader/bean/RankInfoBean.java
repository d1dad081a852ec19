/*
 * One ranking list with its books, plus the base URL and the parameter names used to request
 * rankings. Number-like fields such as bookNum and sequence are strings, so comparing them as text
 * puts "10" before "9".
 */
package com.quavivex.android.ILYReader.bean;

import json.JsonField;

import java.io.Serializable;
import java.util.List;

public class RankInfoBean implements Serializable {

	@JsonField
	public String rankId;// 排行ID

	@JsonField
	public String rankName;// 排行名称

	@JsonField
	public String icon;// 排行图标

	@JsonField
	public String bookNum;
	@JsonField
	public String memo;// 排行描述
	@JsonField
	public String sequence;// 排行榜序号

	@JsonField
	public String description;

	@JsonField
	public List<BookInfo> bookList;

	/**
	 * 排行榜请求地址
	 */
	public static final String url = "http://api.reader.example/app/bookRank/listBooks/platform/1/";
	/** 模块id */
	public static final String MODULEID = "moduleId";
	/** 开始下标 */
	public static final String START = "start";
	/** 数量 */
	public static final String COUNT = "count";
}
