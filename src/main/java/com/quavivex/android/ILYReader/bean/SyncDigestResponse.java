package com.quavivex.android.ILYReader.bean;

/**
 * 书摘同步结果：serial 对应请求中的序号；action 为 add 时 result 是服务器的书摘id，否则为 "true" 表示成功
 */
public class SyncDigestResponse {
	private String serial;
	private String result;
	private String action;

	public String getSerial() { return serial; }

	public String getResult() { return result; }

	public String getAction() { return action; }
}
