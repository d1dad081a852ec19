/*
 * Serializable user account with plain fields and a few conversions on top. The balance is stored
 * as text: setBalance writes it and getIntBalance parses it back to a whole number.
 */
package com.quavivex.android.ILYReader.bean;

import java.io.Serializable;

/**
 * 用户账户：登录、注册、刷新用户信息时由服务器返回，保存在偏好设置中
 */
public class Account implements Serializable {

	private String userId;
	private String account;
	private String nickname;
	private int sex;
	private String photoUrl;
	private String mobile;
	/** 账户来源，"24" 为游客 */
	private String source;
	private String location;
	/** 乐币余额 */
	private String balance;
	/** 书券 */
	private int score;
	private int signinNum;
	/** 今天已签到为 1 */
	private int isSigninToday;
	/** 登录失败时的提示 */
	public String error;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}

	public String getMobile() {
		return mobile;
	}

	public String getSource() {
		return source;
	}

	public String getLocation() {
		return location;
	}

	public String getBalance() {
		return balance;
	}

	/** 余额取整，未设置或无法解析时为 0 */
	public int getIntBalance() {
		try {
			// Parses as a double and then truncates toward zero. For example, "12.9" gives 12 and
			// "-1.5" gives -1.
			return balance == null ? 0 : (int) Double.parseDouble(balance);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public void setBalance(double balance) {
		// Whole values lose the ".0", so 15.0 is stored as "15" while 15.5 stays "15.5". Either
		// form parses back in getIntBalance.
		this.balance = balance == (long) balance ? String.valueOf((long) balance) : String.valueOf(balance);
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	/** 购买结果未带书券（-1）时保留原值 */
	public void updateScore(int score) {
		// Zero is accepted as a real value; only negative inputs leave the stored score unchanged.
		if (score >= 0) {
			this.score = score;
		}
	}

	public int getSigninNum() {
		return signinNum;
	}

	public int getIsSigninToday() {
		return isSigninToday;
	}
}
