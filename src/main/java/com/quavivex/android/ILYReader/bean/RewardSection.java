/*
 * Reward list entry. It passes either a header flag with a title, or one RewardBean, to MenuItem.
 */
package com.quavivex.android.ILYReader.bean;

import entity.MenuItem;

public class RewardSection extends MenuItem<RewardBean> {

	public RewardSection(boolean isHeader, String header) {
		super(isHeader, header);
	}

	public RewardSection(RewardBean chapterBean) {
		super(chapterBean);
	}

}
