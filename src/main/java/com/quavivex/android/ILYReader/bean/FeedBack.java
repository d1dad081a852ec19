/*
 * Holds the feedback endpoint, the parameter names used when posting feedback, and the single
 * field read back from the reply.
 */
package com.quavivex.android.ILYReader.bean;

import json.JsonField;

import java.io.Serializable;

/**
 * 意见反馈实体类
 */
public class FeedBack implements Serializable {
	/** 意见反馈请求地址 */
	public static final String url = "http://api.reader.example/app/feedback/process/add";
	
	/**
	 * These are parameter names for the feedback request. The string text, not the constant name,
	 * is the key the caller sends.
	 */
	public static final String HEAD_USER_ID = "userId";
	public static final String HEAD_CONTACT_INFORM = "contactInformation";
	public static final String HEAD_SIM_CODE = "simCode";
	public static final String HEAD_MDN_CODE = "mdnCode";
	public static final String HEAD_CONTENT_TYPE = "contentType";
	public static final String HEAD_CONTENT = "content";
	public static final String HEAD_DEVICE_MODEL = "deviceModel";
	public static final String HEAD_ACCOUNT = "account";
	public static final String HEAD_SOURCE_TYPE = "sourceType";
	/**
	 * The key text is used exactly as spelled, so editing the string changes the parameter name
	 * sent.
	 */
	public static final String HEAD_APP_VERSION = "appVserion";
	public static final String HEAD_IMEI = "imei";
	/**
	 * This is the only instance field; everything else here is static.
	 */
	@JsonField
	public String result;
}
