/*
 * Serializable book tag that pairs an int id with its display name.
 */
package com.quavivex.android.ILYReader.bean;

import java.io.Serializable;

/**
 * 图书标签
 */
public class BookTag implements Serializable {

	public int tagId;

	public String tagName;
}
