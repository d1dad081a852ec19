/*
 * Category list entry. One constructor passes a header flag and title to MenuItem; the other wraps
 * one SortBean.
 */
package com.quavivex.android.ILYReader.bean;

import entity.MenuItem;

public class MallSortSection extends MenuItem<SortBean> {

	public MallSortSection(boolean isHearder, String string) {
		super(isHearder, string);
	}

	public MallSortSection(SortBean data) {
		super(data);
	}


}
