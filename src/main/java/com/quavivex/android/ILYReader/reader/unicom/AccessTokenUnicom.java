/*
 * JSON-mapped Unicom access token; callers use access_token only when code is "0000".
 */
package com.quavivex.android.ILYReader.reader.unicom;

import json.JsonField;

import java.io.Serializable;

/**
 * 联通阅读的访问令牌；code 为 "0000" 表示成功
 */
public class AccessTokenUnicom implements Serializable {

	@JsonField
	private String code;

	@JsonField
	private String access_token;

	public String getCode() {
		return code;
	}

	public String getAccess_token() {
		return access_token;
	}
}
