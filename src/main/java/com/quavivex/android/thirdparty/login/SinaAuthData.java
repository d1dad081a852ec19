package com.quavivex.android.thirdparty.login;

import java.util.Map;

/**
 * 新浪微博用户信息；性别为 "m" / "f"
 */
public class SinaAuthData {

    private String uid;
    private String accessToken;
    private String refreshToken;
    private String sex;
    private String headImageUrl;
    private String nickname;

    /**
     * Copies the Weibo profile out of the login callback map. This is the only data class that
     * also keeps a refresh token. The getters return the stored strings unchanged, and a key
     * missing from the map leaves its field null.
     */
    SinaAuthData(Map<String, String> data) {
        // The account key here is uid, where the QQ and WeChat classes read openid.
        uid = data.get("uid");
        accessToken = data.get("accessToken");
        refreshToken = data.get("refreshToken");
        sex = data.get("gender");
        headImageUrl = data.get("iconurl");
        nickname = data.get("name");
    }

    public String getUid() {
        return uid;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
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
