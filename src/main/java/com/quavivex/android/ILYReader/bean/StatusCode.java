/*
 * Status reply for account and SMS requests, with an Account in data. It also holds the parameter
 * names, header name and endpoints those requests use. PARAM_TYPE takes one of the TYPE_ values,
 * which are the strings "1" to "4", not ints.
 */
package com.quavivex.android.ILYReader.bean;

import java.io.Serializable;

public class StatusCode implements Serializable {
	/**
	 * A fixed id keeps serialized instances readable after compatible class changes.
	 */
	private static final long serialVersionUID = -104855334734672116L;

	/** 服务端状态码 */
	public String code;
	/** 服务端状态信息 */
	public String desc;
	/**
	 * Account details that come with the reply.
	 */
	public Account data;

	/* 请求参数 */
	/** 电话号码 */
	public static final String PARAM_PHONE_NUM = "phoneNum";
	/** 短信验证码 */
	public static final String PARAM_SMS_CODE = "smsCode";
	/**
	 * The key text is used as spelled, so changing the string changes the parameter sent.
	 */
	public static final String PARAM_AUTHOR = "authorcator";
	/** 旧密码 */
	public static final String PARAM_OLD_PWD = "oldPwd";
	/** 新密码 */
	public static final String PARAM_NEW_PWD = "newPwd";
	/** version */
	public static final String PARAM_VERSION = "version";
	/** 发行渠道 */
	public static final String PARAM_RELEASE_CHANNEL = "releaseChannel";
	/** 营销渠道 */
	public static final String PARAM_SALES_CHANNEL = "salesChannel";
	/** 用户登陆ID */
	public static final String PARAM_USERID = "userId";
	/**
	 * 类型
	 * 
	 * @see #TYPE_REGISTRY
	 * @see #TYPE_RETRIEVE_PASSWORD
	 * @see #TYPE_BIND_PHONE
	 * @see #TYPE_FAST_LOGIN
	 */
	public static final String PARAM_TYPE = "type";

	/* 请求头参数 */
	/**
	 * 鉴权标识
	 */
	public static final String HEAD_AUTHORIZATION = "authorization";

	/* 占位符TYPE参数值 */
	/** 注册用户账号 */
	public static final String TYPE_REGISTRY = "1";
	/** 找回密码 */
	public static final String TYPE_RETRIEVE_PASSWORD = "2";
	/** 绑定手机 */
	public static final String TYPE_BIND_PHONE = "3";
	/** 快速登陆 */
	public static final String TYPE_FAST_LOGIN = "4";

	/** 发送短信验证码地址 */
	public static final String url = "http://api.reader.example/app/sms/sendSMS/add";
	/** 校验短信地址 */
	public static final String check_url = "http://api.reader.example/app/sms/sendSMS/check";
	/** 找回密码账号重置密码接口 */
	public static final String find_url = "http://api.reader.example/app/user/findPwd";
	/** 修改密码接口 */
	public static final String change_pwd_url = "http://api.reader.example/app/user/changePwd/";

}
