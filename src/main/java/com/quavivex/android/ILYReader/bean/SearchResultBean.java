/*
 * Search results: the matched books and a total count.
 */
package com.quavivex.android.ILYReader.bean;

import json.JsonField;

import java.io.Serializable;
import java.util.List;

public class SearchResultBean implements Serializable {
	@JsonField
	public List<BookInfo> data;
	@JsonField
	public int total;
}
