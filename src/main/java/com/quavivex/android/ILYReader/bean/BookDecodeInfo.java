/*
 * Serializable holder for a book's key. The setters fill the book and user ids, and
 * getEncodeSecretKey returns the key text.
 */
package com.quavivex.android.ILYReader.bean;

import java.io.Serializable;

/**
 * 加密图书的解密密钥
 */
public class BookDecodeInfo implements Serializable {

	private String bookId;

	private String userID;

	private String encodeSecretKey;

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getEncodeSecretKey() {
		return encodeSecretKey;
	}
}
