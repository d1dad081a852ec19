/*
 * Copies the QQ profile fields out of the map that the login callback delivers. The
 * package-private constructor reads each key once, and the getters only return the stored strings.
 * A key absent from the map leaves its field null.
 */
package com.quavivex.android.thirdparty.login;

import java.util.Map;

/**
 * QQ 用户信息；性别为 "男" / "女"
 */
public class QqAuthData {

    private String openId;
    private String accessToken;
    private String sex;
    private String headImageUrl;
    private String nickname;

    QqAuthData(Map<String, String> data) {
        openId = data.get("openid");
        accessToken = data.get("accessToken");
        sex = data.get("gender");
        headImageUrl = data.get("iconurl");
        nickname = data.get("name");
    }

    public String getOpenId() {
        return openId;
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
