/*
 * JSON-mapped Unicom chapter text response; callers check code first and read innercode when it is
 * "9999".
 */
package com.quavivex.android.ILYReader.reader.unicom;

import json.JsonField;

import java.io.Serializable;

/**
 * 联通阅读的章节正文；code "0000" 成功，"9999" 时 innercode "1008" 为需付费、"1004" 为锁定
 */
public class ContentTextInfoUnicom implements Serializable {

	@JsonField
	private String code;

	@JsonField
	private String innercode;

	/** 正文（HTML） */
	@JsonField
	private String message;

	public String getCode() {
		return code;
	}

	public String getInnercode() {
		return innercode;
	}

	public String getMessage() {
		return message;
	}
}
