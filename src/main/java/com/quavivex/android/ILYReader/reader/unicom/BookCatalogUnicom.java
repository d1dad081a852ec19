/*
 * JSON-mapped Unicom catalog response; message holds the volume list and is meaningful when code
 * is "0000".
 */
package com.quavivex.android.ILYReader.reader.unicom;

import json.JsonField;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 联通阅读的分卷目录；code 为 "0000" 表示成功
 */
public class BookCatalogUnicom implements Serializable {

	@JsonField
	private String code;

	@JsonField
	private ArrayList<VolumeInfoUnicom> message;

	public String getCode() {
		return code;
	}

	public ArrayList<VolumeInfoUnicom> getMessage() {
		return message;
	}
}
