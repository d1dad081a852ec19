/*
 * Unified order reply holding a return code, order id, message, pay code and confirm URL.
 */
package com.quavivex.android.ILYReader.bean;

public class UnifiedOrder {
	public int returnCode;
	public String orderId;
	public String returnMsg;
	public String paycode;
	public String confirmUrl;

}
