/*
 * Reply to an order request: a status code and message, payment parameters in data, and the
 * rechargeRecordId and tn values.
 */
package com.quavivex.android.ILYReader.bean;

import json.JsonField;

import java.io.Serializable;

public class OrderAddBean implements Serializable{
	@JsonField
	public Integer code;
	@JsonField
	public String msg;
	@JsonField
	public OrderAddData data;
	@JsonField
	public String rechargeRecordId;
	@JsonField
	public String tn;
	
	
	
	/**
	 * Non-static inner class, so creating one needs an enclosing OrderAddBean instance.
	 */
	public class OrderAddData{
		@JsonField
		public String orderInfo;//订单信息
		@JsonField
		public String prepayid;
		@JsonField
		public String partnerid;
		@JsonField
		public String timestamp;
		@JsonField
		public String noncestr;
		@JsonField
		public String appid;
		@JsonField
		public String sign;
	}
}
