/*
 * Order history list entry. It hands either a header flag with a title, or one OrderedBookBean, to
 * MenuItem.
 */
package com.quavivex.android.ILYReader.bean;

import entity.MenuItem;

public class OrderedBookSection extends MenuItem<OrderedBookBean> {

	public OrderedBookSection(boolean isHearder, String string) {
		super(isHearder, string);
	}

	public OrderedBookSection(OrderedBookBean data) {
		super(data);
	}

}
