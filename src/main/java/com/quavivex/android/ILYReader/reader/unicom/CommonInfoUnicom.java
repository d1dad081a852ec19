/*
 * JSON-mapped Unicom response that carries only a result code, checked against "0000".
 */
package com.quavivex.android.ILYReader.reader.unicom;

import json.JsonField;

import java.io.Serializable;

/**
 * 联通阅读接口的应答；code 为 "0000" 表示成功
 */
public class CommonInfoUnicom implements Serializable {

	@JsonField
	private String code;

	public String getCode() {
		return code;
	}
}
