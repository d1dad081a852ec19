/*
 * A points rule together with the user's sign-in counters. None of its fields have @JsonField
 * marks.
 */
package com.quavivex.android.ILYReader.bean;

import java.io.Serializable;

/**
 * 积分规则实体类
 */
public class ScoreBean implements Serializable {
	public int ruleId;
	public int scoreType;
	public int startScore;
	public int scoreLimit;
	public int increaseScore;
	public String ruleDetail;
	/** 签到天数 */
	public int signinNum;
	/**
	 * Today's sign-in state is held as an int flag, not a boolean.
	 */
	public int isSigninToday;
	/** 是否连续签到 */
	public int isContinuous;
	public int signinScoreToday;
	/** 获取积分界面描述 */
	public String scoreWay;
}
