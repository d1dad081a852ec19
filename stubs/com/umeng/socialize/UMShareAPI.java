// Stand-in for the Umeng social SDK entry: no platform app is here, so a sign-in ends cancelled unless a test hands it a user.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

public class UMShareAPI {

    private static final int ACTION_GET_PROFILE = 2;

    private static final Map<SHARE_MEDIA, Map<String, String>> users = new HashMap<SHARE_MEDIA, Map<String, String>>();

    public static UMShareAPI get(Context context) {
        return new UMShareAPI();
    }

    /** 测试用：该平台的下一次登录交回这份用户信息 */
    public static void setPlatformInfo(SHARE_MEDIA platform, Map<String, String> user) {
        users.put(platform, user);
    }

    /** 本机没有 QQ、微信等客户端 */
    public boolean isInstall(Activity activity, SHARE_MEDIA platform) {
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        Map<String, String> user = users.remove(platform);
        if (user == null) {
            listener.onCancel(platform, ACTION_GET_PROFILE);
        } else {
            listener.onComplete(platform, ACTION_GET_PROFILE, user);
        }
    }
}
