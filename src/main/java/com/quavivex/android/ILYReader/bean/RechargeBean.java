/*
 * One recharge history record: face value, money paid, type and creation time, mapped from JSON.
 */
package com.quavivex.android.ILYReader.bean;

import json.JsonField;

import java.io.Serializable;

public class RechargeBean implements Serializable {

	@JsonField
	public int faceValue;

	@JsonField
	public String createTime;

	@JsonField
	public double money;

	@JsonField
	public String type;
}
