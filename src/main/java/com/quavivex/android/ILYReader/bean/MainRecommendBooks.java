/*
 * Named recommendation row. bookList starts empty, not null, so callers can add to it at once.
 */
package com.quavivex.android.ILYReader.bean;

import java.util.ArrayList;
import java.util.List;

public class MainRecommendBooks {
	public String recommendName;
	public List<BookInfo> bookList = new ArrayList<BookInfo>();
}
