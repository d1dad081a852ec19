/*
 * Holds VIP membership data read from fields marked @JsonField, plus two static URL prefixes: one
 * checks whether a user is VIP and one fetches VIP details. The boolean data field carries the
 * is-VIP answer.
 */
package com.quavivex.android.ILYReader.bean;

import json.JsonField;

/**
 * 会员信息
 */
public class UserVipInfo {

    // 用户是否是vip
    public static String selectUserIsVipUrl = "http://api.example/app/vip/vipOrder/isVip/";
    // 获取用户的vip信息
    public static String selectUserVipInfoUrl = "http://api.example/app/vip/vipOrder/userVipInfo/";

    // vip到期时间
    @JsonField
    public String endDate;
    @JsonField
    public String endDays;
    // vip的开始时间
    @JsonField
    public String startDate;
    // 套餐id
    @JsonField
    public int statuteId;

    // vip类型id
    @JsonField
    public int vipTypeId;

    // vip提示信息
    @JsonField
    public String tips;

    // 用户id
    @JsonField
    public String userId;

    // 是否是vip信息
    @JsonField
    public boolean data;

    // 支付是否成功
    public int isPayment;

}
