/*
 * Serializable unpurchased chapter entry: its sequence, with a regular and a promotional coin
 * price.
 */
package com.quavivex.android.ILYReader.bean;

import java.io.Serializable;

/**
 * 未购买的章节
 */
public class CatalogUnBuyBean implements Serializable {

	public int sequence;

	public int priceCoin;

	public int promotionPriceCoin;
}
