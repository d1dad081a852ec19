/*
 * Subclasses call loginQQ, loginSina or loginWeixin. Each one asks the social SDK for that
 * platform's profile through the shared authListener. When the request completes, the listener
 * wraps the returned map in that platform's data class and passes it to the abstract
 * onLoginDataReady. On error it broadcasts the failure and closes the activity; on cancel it only
 * closes.
 */
package com.quavivex.android.thirdparty.login;

import android.app.Activity;
import android.content.Intent;

import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

/**
 * 第三方登录：经友盟取得 QQ、微博、微信的用户信息，转成各平台的数据类交给 onLoginDataReady。
 * 取消时关闭界面；失败时另发 "logined"（success 为 0）。
 */
public abstract class ThirdLoginActivity extends Activity {

    public void loginQQ() {
        getPlatformInfo(SHARE_MEDIA.QQ);
    }

    public void loginSina() {
        getPlatformInfo(SHARE_MEDIA.SINA);
    }

    public void loginWeixin() {
        getPlatformInfo(SHARE_MEDIA.WEIXIN);
    }

    /**
     * @param data QqAuthData、SinaAuthData 或 WeixinData
     */
    public abstract void onLoginDataReady(Object data);

    private void getPlatformInfo(SHARE_MEDIA platform) {
        UMShareAPI.get(this).getPlatformInfo(this, platform, authListener);
    }

    /**
     * A field initializer, so the listener exists by the time any login method can run on the
     * instance.
     */
    private UMAuthListener authListener = new UMAuthListener() {
        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            if (platform == SHARE_MEDIA.QQ) {
                onLoginDataReady(new QqAuthData(data));
            } else if (platform == SHARE_MEDIA.SINA) {
                onLoginDataReady(new SinaAuthData(data));
            } else {
                // Only the three login methods start requests, and they ask only for QQ, SINA and
                // WEIXIN, so this branch receives WEIXIN results.
                onLoginDataReady(new WeixinData(data));
            }
        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
            Intent intent = new Intent();
            intent.setAction("logined");
            intent.putExtra("success", 0);
            // The broadcast is sent before finish, while the activity is still a live context.
            sendBroadcast(intent);
            finish();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
            finish();
        }
    };
}
