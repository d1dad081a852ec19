/*
 * Unified order reply from the payment SDK: a code, message and order id. Its data holds a pay
 * code and a nested PayData with the signing parameters.
 */
package com.quavivex.android.ILYReader.bean;

import json.JsonField;

/** sdk统一下单返回数据 */

public class SdkUnifiedOrder {

	@JsonField
	public int code;//返回码

	@JsonField
	public String msg;//错误信息

	@JsonField
	public String orderId;//账单ID

	@JsonField
	public OrderAddData data;

	/**
	 * Both nested classes are non-static, so creating them needs an SdkUnifiedOrder instance.
	 */
	public class OrderAddData{

		@JsonField
		public String payCode;

		@JsonField
		public PayData payData;

	}

	public class PayData {

		@JsonField
		public String orderInfo;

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
