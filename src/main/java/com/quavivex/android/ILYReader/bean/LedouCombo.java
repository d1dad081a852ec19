/*
 * Plain holder for one bean package for sale: amounts, pay code, description, price and product
 * id. It has no JSON marks.
 */
package com.quavivex.android.ILYReader.bean;

/**
 * 乐豆套餐
 */
public class LedouCombo {
	public String id;
	public String ledou;
	public String giftLedou;
	public String paycode;
	/** 套餐描述 */
	public String memo;
	/** 套餐金额 */
	public double price;
	/** 套餐id */
	public String productId;
	/** orderId */
	public String orderId;
}
