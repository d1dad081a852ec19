/*
 * Generic status reply with a code and a description.
 */
package com.quavivex.android.ILYReader.bean;

import json.JsonField;

import java.io.Serializable;

public class Response implements Serializable {
	@JsonField
	public String code;
	@JsonField
	public String desc;
	
	public boolean isSuccess(){
		// Comparing from the literal side means a null code gives false instead of throwing.
		return "0".equals(code);
	}
	public String getCode() {
		return code;
	}

	public String getDesc() {
		return desc;
	}

}
