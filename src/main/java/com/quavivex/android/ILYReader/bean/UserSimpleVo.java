package com.quavivex.android.ILYReader.bean;

import java.io.Serializable;

/**
 * 手机用户信息
 */
public class UserSimpleVo implements Serializable {

    /** id **/
    public int userId;

    /** 用户头像 **/
    public String userPhotoUrl;

    /** 用户昵称 **/
    public String userName;

    /** 性别 **/
    public int userSex;

    /** 签名 **/
    public String signature;

    /** 介绍 **/
    public String introduce;
}
