/*
 * Points summary with running totals and per-rule limits.
 */
package com.quavivex.android.ILYReader.bean;

import java.io.Serializable;
import java.util.List;

public class ScoreResult implements Serializable {
	public int historytotalscore;
	/**
	 * 用户签到记录状态
	 */
	public int recordStatus;
	public int alllimitscore;
	public int dayscore;
	public int thisscore;
	public List<RuleLimitBean> rulelimit;

	/**
	 * Non-static inner class, so each instance needs an enclosing ScoreResult. Java serialization
	 * writes that enclosing object too.
	 */
	public class RuleLimitBean implements Serializable{
		public int ruleId;
		public int countlimit;
		public int allCount;
	}
}
