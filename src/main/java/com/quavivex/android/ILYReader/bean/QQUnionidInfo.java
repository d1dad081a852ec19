/*
 * Parsed reply of an id lookup: client id, openid and unionid, plus an error code and message.
 */
package com.quavivex.android.ILYReader.bean;

import json.JsonField;

import java.io.Serializable;

public class QQUnionidInfo implements Serializable{
	/**授权ID*/
	@JsonField
	public  String  client_id;
	/**
	 * 错误代码
	 */
	@JsonField
	public String error;
	/**错误信息*/
	@JsonField
	public String   error_description;
	/**用户ID*/
	@JsonField
	public String openid;
	@JsonField
	public  String  unionid;  
	
}
