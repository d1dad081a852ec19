/*
 * One purchased book from the order history: its name, amount charged, list price and order time,
 * mapped from JSON.
 */
package com.quavivex.android.ILYReader.bean;

import json.JsonField;

import java.io.Serializable;

public class OrderedBookBean implements Serializable {

	@JsonField
	public String bookName;

	@JsonField
	public double charge;

	@JsonField
	public String orderTime;

	@JsonField
	public double price;
}
