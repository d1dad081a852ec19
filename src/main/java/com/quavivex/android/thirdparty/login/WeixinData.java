/*
 * Copies the WeChat profile out of the login callback map. Besides openid it keeps unionid, the
 * only identifier this class adds. The getters return the stored strings unchanged, and a key
 * missing from the map leaves its field null.
 */
package com.quavivex.android.thirdparty.login;

import java.util.Map;

/**
 * 微信用户信息；性别为 "1"（男）/ "2"（女）
 */
public class WeixinData {

    private String openId;
    private String unionId;
    private String accessToken;
    private String sex;
    private String headImageUrl;
    private String nickname;

    WeixinData(Map<String, String> data) {
        openId = data.get("openid");
        unionId = data.get("unionid");
        accessToken = data.get("accessToken");
        sex = data.get("gender");
        headImageUrl = data.get("iconurl");
        nickname = data.get("name");
    }

    public String getOpenId() {
        return openId;
    }

    public String getUnionId() {
        return unionId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getSex() {
        return sex;
    }

    public String getHeadImageUrl() {
        return headImageUrl;
    }

    public String getNickname() {
        return nickname;
    }
}
