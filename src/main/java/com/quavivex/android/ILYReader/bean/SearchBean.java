/*
 * One hot search word record with no JSON marks. The static url asks for the first 10 hot words,
 * with source type and search type both 0.
 */
package com.quavivex.android.ILYReader.bean;

import java.io.Serializable;

public class SearchBean implements Serializable {

	public int id;

	public int sourceType;

	public int searchType;

	public String searchContent;

	public int searchCount;

	public int sequence;

	public String createTime;

	public String updateTime;

	/**
	 * 热词 url
	 */
	public static final String url = "http://api.reader.example/app/search/hotwords?sourceType=0&searchType=0&start=0&count=10";
}
