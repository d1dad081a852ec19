/*
 * One reward record: target id and name, charge, quantity, user and time, mapped from JSON.
 */
package com.quavivex.android.ILYReader.bean;

import json.JsonField;

import java.io.Serializable;

/**
 * 悬赏
 */
public class RewardBean implements Serializable {

	@JsonField
	public String calObj;

	@JsonField
	public String calObjName;

	@JsonField
	public int charge;// 计费

	@JsonField
	public String createTime;

	@JsonField
	public int id;

	@JsonField
	public int quantity;

	@JsonField
	public String userId;

}
