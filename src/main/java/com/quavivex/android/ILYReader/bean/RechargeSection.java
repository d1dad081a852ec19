/*
 * Recharge history list entry. It passes either a header flag with a title, or one RechargeBean,
 * to MenuItem.
 */
package com.quavivex.android.ILYReader.bean;

import entity.MenuItem;

public class RechargeSection extends MenuItem<RechargeBean> {

	public RechargeSection(boolean isHeader, String header) {
		super(isHeader, header);
	}

	public RechargeSection(RechargeBean chapterBean) {
		super(chapterBean);
	}

}
