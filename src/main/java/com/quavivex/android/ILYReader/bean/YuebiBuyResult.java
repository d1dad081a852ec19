/*
 * Order result for buying with 阅币, with fields marked @JsonField; code and score start at -1
 * instead of Java's default 0.
 */
package com.quavivex.android.ILYReader.bean;

import json.JsonField;

import java.io.Serializable;

/**
 * 阅币下单实体
 *
 */
public class YuebiBuyResult implements Serializable {
    @JsonField
    public int code = -1;
    @JsonField
    public int score = -1;
    @JsonField
    public int orderId;
    @JsonField
    public boolean isPayed;
    @JsonField
    public int lecoins;
    @JsonField
    public int deductionCoins;
    @JsonField
    public String msg;
}
