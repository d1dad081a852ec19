/*
 * Serializable update description kept in public fields, with no logic of its own.
 */
package com.quavivex.android.ILYReader.bean;

import java.io.Serializable;

/**
 * 版本更新信息
 */
public class AppUpdateBean implements Serializable {

	/** 版本号，大于 AppConfig.versionCode 时提示更新 */
	public int versionNum;

	/** 版本名 */
	public String versionCode;

	public String versionMemo;

	/**
	 * When true the update is marked as mandatory.
	 */
	public boolean isForce;

	/** 安装包地址 */
	public String versionUrl;
}
