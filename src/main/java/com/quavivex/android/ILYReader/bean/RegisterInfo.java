/*
 * Parameter keys and the endpoint for client registration, plus a small record of the registered
 * user id and whether it was updated from the server. The version and channel keys are grouped as
 * header values and the rest as body values, though all share the BODY_ prefix.
 */
package com.quavivex.android.ILYReader.bean;

import java.io.Serializable;

/**
 * 客户端注册相关实体类
 */
public class RegisterInfo implements Serializable {
	/* 请求头参数 */
	/** 版本 */
	public static final String BODY_VERSION = "version";
	/** 发行渠道 */
	public static final String BODY_RELEASE_CHANNEL = "releaseChannel";
	/** 营销渠道 */
	public static final String BODY_SALES_CHANNEL = "salesChannel";
	/* 请求参数 */
	/** 客户端标识 */
	public static final String BODY_CVID = "cvId";
	/** 客户端名称 */
	public static final String BODY_CLIENT_NAME = "clientName";
	/** 用户注册账号 */
	public static final String BODY_ACCOUNT = "account";
	/** 用户注册密码 */
	public static final String BODY_PASSWORD = "password";
	/** 昵称标识 */
    public static final String BODY_NICKNAME = "nickname";
    /**类型*/
	public static final String BODY_SOURCE = "source";
	/**来源*/
	public static final String BODY_SOURCE_TYPE = "sourceType";
	/** 用户注册地址 */
	public static final String url = "http://api.reader.example/app/user";
	
	
	
	/** ID */
	private Integer id;
	
	/** 是否从服务器更新 */
	public boolean isUpdated;
	
	
	/** 用户ID */
	public String userId;



	/**
	 * id is private and reachable only through this pair. It is an Integer, so it is null until
	 * set, not 0.
	 */
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

}
