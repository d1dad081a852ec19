package com.quavivex.android.ILYReader.bean;

import json.JsonField;

import java.io.Serializable;

public class RewardResultBean implements Serializable {

	/**
	 * Starts at -1 so that a code that was never filled does not read as 0.
	 */
	@JsonField
	public int code = -1;// 返回码

	@JsonField
	public String msg;// 提示

	@JsonField
	public int orderId;// 账单ID

	@JsonField
	public boolean isPayed;// true 已支付，false 未支付

	@JsonField
	public double lecoins;// 乐币

	@JsonField
	public double deductionCoins;// 抵扣乐币

	@JsonField
	public String lackCoins;// 不足的乐币

}
