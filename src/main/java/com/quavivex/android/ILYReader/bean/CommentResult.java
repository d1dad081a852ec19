package com.quavivex.android.ILYReader.bean;

import java.io.Serializable;

/**
 * 发表评论或回复的结果
 */
public class CommentResult implements Serializable {

	public boolean result;

	/** 新评论的 id */
	public int id;

	/** 新回复的 id */
	public int replyId;
}
