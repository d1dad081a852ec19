/*
 * Serializable list of the replies under one comment, where each reply records its author, text
 * and time and, when it is nested, the reply it answers.
 */
package com.quavivex.android.ILYReader.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 评论详情：评论下的回复
 */
public class CommentDetail implements Serializable {

	public List<CommentReply> commentReplys;

	public static class CommentReply implements Serializable {

		public int replyId;

		public int commentId;

		public int replyUserId;

		/** 回复者昵称 */
		public String account;

		public String replyContent;

		public String createTime;

		public String userIcon;

		/** 被回复的回复，0 为直接回复评论 */
		public int parentReplyId;

		public UserSimpleVo parentUser;
	}
}
