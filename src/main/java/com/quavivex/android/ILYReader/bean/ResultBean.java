/*
 * Holds a Boolean result, which is null until set, and a user endpoint base.
 */
package com.quavivex.android.ILYReader.bean;

public class ResultBean {
	
	public Boolean result;

	public static final String url = "http://api.reader.example/app/user/";
}
