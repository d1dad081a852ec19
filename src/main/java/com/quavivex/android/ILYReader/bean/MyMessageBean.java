/*
 * One user message parsed from JSON, with a local database id kept alongside.
 */
package com.quavivex.android.ILYReader.bean;

import json.JsonField;

import java.io.Serializable;

public class MyMessageBean implements Serializable {

	public int id;//数据库id

	@JsonField
	public String subjectID;//主题id
	
	@JsonField
	public String bookID;//书籍ID
	
	@JsonField
	public int msgType;//消息类型
	
	@JsonField
	public String msgHeadIcon;//消息头像url地址
	
	@JsonField
	public String createTime;//消息创建时间
	
	@JsonField
	public String url;//消息跳转url页面

	@JsonField
	public String msgTitle;//消息标题
	
	@JsonField
	public String msgContent;//消息内容
	
	@JsonField
	public int state;//消息状态
	
	@JsonField
	public String userId;//用户id
	
}
