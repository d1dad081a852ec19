/*
 * Describes one VIP package with fields marked @JsonField, plus a static URL prefix for the
 * package list request. Both prices are strings, while the package, type and id values are ints.
 */
package com.quavivex.android.ILYReader.bean;

import json.JsonField;

/**
 * 会员套餐
 */
public class VipStatuteList {

    // 获取vip套餐的url
    public static String vipStatuteListURL = "http://api.example/app/vip/vipOrder/vipStatuteList/";

    // 虚拟币价格
    @JsonField
    public String virtualMoney;
    // 套餐价格
    @JsonField
    public String price;
    @JsonField
    public String memo;
    // 套餐
    @JsonField
    public int statute;
    // 套餐id
    @JsonField
    public int statuteId;
    // 套餐名称
    @JsonField
    public String statuteName;
    // 交易类型
    @JsonField
    public int statuteType;
    // vip类型id
    @JsonField
    public int vipTypeId;
    /**是否是订单  */
    @JsonField
	public boolean isOrder;	

}
