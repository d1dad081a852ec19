/*
 * Serializable ad placement rule that exposes id, type and reward only through getters.
 */
package com.quavivex.android.ILYReader.bean;

import java.io.Serializable;

/**
 * 广告位规则：看激励视频可免广告的分钟数等
 */
public class Ad implements Serializable {

	private int id;

	private int type;

	/** 看完激励视频免广告的分钟数 */
	private int reward;

	public int getId() {
		return id;
	}

	public int getType() {
		return type;
	}

	public int getReward() {
		return reward;
	}
}
