/*
 * Describes one bookstore recommendation section with its books. It also holds the request URL
 * builder and two sets of level constants. The static url is the same request that getUrl builds
 * for module 1. Channel levels run from 11 to 18, so they never overlap the section levels 1 to 6.
 */
package com.quavivex.android.ILYReader.bean;

import entity.BaseEntity;

import java.io.Serializable;
import java.util.List;

/**
 * 书城推荐等栏目列表
 */
public class MainRecommendInfo extends BaseEntity implements Serializable {
	/** 栏目列表请求地址 */
	public static final String url = "http://api.reader.example/app/bookRecommend/listBooks/platform/1/module/1?start=0&count=12";
	/** 一级子栏目 */
	public static final int TYPE_ONE = 1;
	/** 二级子栏目 */
	public static final int TYPE_TWO = 2;
	/** 三级子栏目 */
	public static final int TYPE_Three = 3;
	/** 四级子栏目 */
	public static final int TYPE_FOUR = 4;
	/** 五级子栏目 */
	public static final int TYPE_FIVE = 5;
	/** 六级子栏目 */
	public static final int TYPE_SIX = 6;
	public String module;
	public String description;
	/** 
	 * 栏目名称
	 */
	public String name; 	
	/**父栏目id*/
	public String pid;
	/**子栏目id*/
	public String id;
	/**
	 * 备注
	 */
	public String memo;
	/**
	 * 排序
	 */
	public Integer sequence;
	/**
	 * 状态
	 */
	public String status;
	/**
	 * 栏目图片路径
	 */
	public String icon;
	/**
	 * Unlike the list in MainRecommendBooks, this one is not initialised and stays null until
	 * filled.
	 */
	public List<BookInfo> bookList;
	public Integer num;
	
	/**
	 * 获取图书栏目信息的请求地址
	 */
	public static String getUrl(int moduleId) {
		// Example: getUrl(3) gives the base path ending in module/3 followed by ?start=0&count=12.
		// Only the module varies, and every request asks for the first 12 books.
		StringBuilder builder = new StringBuilder("http://api.reader.example/app/bookRecommend/listBooks/platform/1/module/");
		builder.append(moduleId);
		builder.append("?start=0&count=12");
		return builder.toString();
	}
	
	/** 书城一级栏目 */
	public static final int CHANNEL_TYPE_ONE = 11;
	/** 书城二级栏目 */
	public static final int CHANNEL_TYPE_TWO = 12;
	/** 书城三级栏目 */
	public static final int CHANNEL_TYPE_THREE = 13;
	/** 书城四级栏目 */
	public static final int CHANNEL_TYPE_FOUR = 14;
	/** 书城五级栏目 */
	public static final int CHANNEL_TYPE_FIVE = 15;
	/** 书城六级栏目 */
	public static final int CHANNEL_TYPE_SIX = 16;
	/** 书城七级栏目 */
	public static final int CHANNEL_TYPE_SEVEN = 17;
	/** 书城八级栏目 */
	public static final int CHANNEL_TYPE_EIGHT = 18;
	
}
