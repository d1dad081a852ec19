package com.quavivex.android.ILYReader.bean;

import json.JsonField;

import java.io.Serializable;

/**
 * 上传用户图像返回数据模型类
 */
public class UserPhotoBean implements Serializable {
    // url地址
    public static final String url = "http://api.example/app/user/icon";
    // 文件字段名称
    public static final String BODY_FIELS = "file";
    // 用户id
    public static final String BODY_USERID = "userId";

    // 返回的照片id
    @JsonField
    public String photoId;
    // 返回的照片url
    @JsonField
    public String photoUrl;
}
