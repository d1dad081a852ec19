/*
 * Top-level bookstore category. It takes every SortBean field and adds its subcategories.
 */
package com.quavivex.android.ILYReader.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 书城分类
 */
public class MallSortInfo extends SortBean implements Serializable {
	/** 分类请求地址 */
	public static final String url = "http://api.reader.example/app/book/type/list/1";
	/**
	 * Subcategories, each held as a plain SortBean.
	 */
	public List<SortBean> bookTypeConfigs;
}
