/*
 * Chapter text fetched for online reading, with a flag parsed from the same reply. Getters cover
 * only the text.
 */
package com.quavivex.android.ILYReader.bean;

import json.JsonField;

import java.io.Serializable;

/**
 * 在线阅读章节内容实体类
 */
public class OnlineReadContentInfo implements Serializable {

	/**
	 * A fixed id keeps serialized instances readable after compatible class changes.
	 */
	private static final long serialVersionUID = 5824852628603165396L;
	
	@JsonField
	public String bookContents;
	
	@JsonField
	public boolean readFlg;
	
	
	public String getBookContents() {
		return bookContents;
	}

	public void setBookContents(String bookContents) {
		this.bookContents = bookContents;
	}
	
}
