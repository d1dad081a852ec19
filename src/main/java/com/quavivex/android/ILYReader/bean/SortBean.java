/*
 * One book category parsed from JSON. Its ids, level, sequence and book count are all kept as
 * strings.
 */
package com.quavivex.android.ILYReader.bean;

import json.JsonField;

import java.io.Serializable;

public class SortBean implements Serializable {

	/** 
	 * 栏目名称
	 */
	@JsonField
	public String name; 	
	/**父栏目id*/
	@JsonField
	public String parentId;
	/**子栏目id*/
	@JsonField
	public String id;
	/**
	 * 备注
	 */
	@JsonField
	public String memo;
	/**
	 * 排序
	 */
	@JsonField
	public String sequence;
	/**
	 * 状态
	 */
	@JsonField
	public String status;
	/**
	 * 栏目图片路径
	 */
	@JsonField
	public String icon;
	@JsonField
	public String level;
	@JsonField
	public String bookNum;
	@JsonField
	public String introduce;

	public boolean isempty = false;
}
