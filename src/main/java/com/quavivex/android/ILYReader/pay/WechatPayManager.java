/*
 * Places a VIP order with the pay server on a background thread and passes the returned prepay
 * fields to the WeChat SDK as a PayReq. payByWechat signs and posts the order fields, then parses
 * the reply into SdkUnifiedOrder. When data is present, it registers the app id and calls sendReq.
 * No payment result is read or handled here. A single static activity, replaced by each
 * getInstance call, is used when the SDK API is created.
 */
package com.quavivex.android.ILYReader.pay;

import android.app.Activity;
import android.text.TextUtils;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.quavivex.android.ILYReader.bean.SdkUnifiedOrder;
import com.quavivex.android.thirdparty.ShareAppKeys;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import app.util.AppConfig;
import app.util.JsonBean;
import app.util.Logger;
import app.util.SignUtils;

public class WechatPayManager {
    private static WechatPayManager instance;
    /**
     * getInstance overwrites this on every call, and the worker thread reads it only when the
     * reply arrives.
     */
    private static Activity activity;

    private WechatPayManager(Activity activity) {
        WechatPayManager.activity = activity;
    }

    public static synchronized WechatPayManager getInstance(Activity activity) {
        if (instance == null) {
            instance = new WechatPayManager(activity);
        }
        WechatPayManager.activity = activity;

        return instance;
    }

    public void payByWechat(final String userId, final String calObj, final String account) {
        new Thread(new Runnable() {
            @Override public void run() {
                // The field order matches the Alipay signature, but the literal here is "110". The
                // string is signed with the key and sent as authorcator.
                String signStr = userId + calObj + userId + "110" + AppConfig.version + account + AppConfig.salesChannel + "SIGN_KEY_PLACEHOLDER";
                String response = null;
                try {
                    response = OkHttpUtils.post("http://pay-api.example/ilereader/vip/vipOrder/vipDownOrder")
                            .params("userId", userId)
                            .params("account", account)
                            .params("calObj", calObj)
                            .params("purchaser", userId)
                            .params("purchaseType", "11")
                            .params("sourceType", "0")
                            .params("version", AppConfig.version)
                            .params("salesChannel", AppConfig.salesChannel)
                            .params("authorcator", SignUtils.sign(signStr, "SIGN_KEY_PLACEHOLDER"))
                            .execute().body().string();
                    Logger.debug("PayLog",response);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(response)) {
                    SdkUnifiedOrder sdkUnifiedOrder = JsonBean.parseObject(response, SdkUnifiedOrder.class);
                    // code is not checked here: any reply with non-null data reaches the SDK.
                    if(sdkUnifiedOrder.data!=null) {
                        // The API is created and registered with WX_APP_ID on every payment, while
                        // request.appId comes from the server reply.
                        IWXAPI msgApi = WXAPIFactory.createWXAPI(activity, ShareAppKeys.WX_APP_ID);
                        msgApi.registerApp(ShareAppKeys.WX_APP_ID);
                        PayReq request = new PayReq();
                        request.appId = sdkUnifiedOrder.data.payData.appid; //应用APPID
                        request.partnerId = sdkUnifiedOrder.data.payData.partnerid;//商户号
                        request.prepayId = sdkUnifiedOrder.data.payData.prepayid;//预支付订单
                        request.nonceStr = sdkUnifiedOrder.data.payData.noncestr;//随机字符串
                        request.timeStamp = sdkUnifiedOrder.data.payData.timestamp;//时间戳
                        // packageValue is the fixed string "Sign=WXPay". Every other field is
                        // copied unchanged from payData.
                        request.packageValue = "Sign=WXPay";
                        request.sign = sdkUnifiedOrder.data.payData.sign;//签名
                        // sendReq hands the request to WeChat and returns, and the worker thread
                        // then ends.
                        msgApi.sendReq(request);
                    }
                }
            }
        }).start();
    }
}
