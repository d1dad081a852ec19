/*
 * Serializable chapter entry of a book catalog, exposed both as public fields and through some
 * getters and setters.
 */
package com.quavivex.android.ILYReader.bean;

import java.io.Serializable;

/**
 * 图书目录中的一章
 */
public class BookCatalog implements Serializable {

	public String id;

	public String bookId;

	/** 章节名 */
	public String name;

	/** 章节序号 */
	public int sequence;

	/** 所属卷 */
	public int pid;

	/**
	 * Price as a number, kept apart from the coin prices held as text below.
	 */
	public double price;

	/** "1" 为收费章节，"0" 为免费 */
	public String calpoint = "0";

	/** 章节内容地址 */
	public String path;

	/** 乐豆价格 */
	public String priceCoin;

	/** 乐豆促销价 */
	public String promotionPriceCoin;

	public String introduce;

	public String status;

	public String auditStatus;

	public String filterStatus;

	public String createDate;

	public String updateDate;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public int getPid() {
		return pid;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}

	public String getCalpoint() {
		return calpoint;
	}

	public void setCalpoint(String calpoint) {
		this.calpoint = calpoint;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * Returns priceCoin; the getter name differs from the field it reads.
	 */
	public String getPriceLeDou() {
		return priceCoin;
	}
}
