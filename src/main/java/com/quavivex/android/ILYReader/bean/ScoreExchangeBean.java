/*
 * Reply to a points exchange: the score, whether it succeeded, and a message.
 */
package com.quavivex.android.ILYReader.bean;

import json.JsonField;

import java.io.Serializable;

/**
 * 积分兑换类
 */
public class ScoreExchangeBean implements Serializable {
	@JsonField
	public int score;
	@JsonField
	public boolean result;
	@JsonField
	public String msg;
}
