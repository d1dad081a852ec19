/*
 * Creates a recharge order for a money amount on a background thread and passes the prepay fields
 * from the reply to the WeChat SDK. rechargeByWechat signs and posts the user, amount and channel
 * fields, then parses the reply into OrderAddBean. When rechargeRecordId is set, it builds a
 * PayReq from data and sends it. As with the other managers, one instance shares a static activity
 * that each getInstance call replaces.
 */
package com.quavivex.android.ILYReader.pay;

import android.app.Activity;
import android.text.TextUtils;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.quavivex.android.ILYReader.bean.OrderAddBean;
import com.quavivex.android.thirdparty.ShareAppKeys;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import app.util.AppConfig;
import app.util.JsonBean;
import app.util.Logger;
import app.util.SignUtils;

public class WechatRechargeManager {
    private static WechatRechargeManager instance;
    private static Activity activity;

    private WechatRechargeManager(Activity activity) {
        WechatRechargeManager.activity = activity;
    }

    public static synchronized WechatRechargeManager getInstance(Activity activity) {
        if (instance == null) {
            instance = new WechatRechargeManager(activity);
        }
        WechatRechargeManager.activity = activity;

        return instance;
    }

    public void rechargeByWechat(final String userId, final String money) {
        new Thread(new Runnable() {
            @Override public void run() {
                // userId, the literal "11", userId again, money, "0", version and the key string
                // are joined in that order. Unlike the VIP order, no account or channel is signed,
                // though releaseChannel and salesChannel are still posted.
                String signStr = userId + "11" + userId + money + "0" + AppConfig.version + "SIGN_KEY_PLACEHOLDER";
                String response = null;
                try {
                    response = OkHttpUtils.post("http://pay-api.example/ilereader/pay/recharge/order/11")
                            .params("userId", userId)
                            .params("rechargeId", userId)
                            .params("money", money)
                            .params("sourceType", "0")
                            .params("version", AppConfig.version)
                            .params("authorcator", SignUtils.sign(signStr, "SIGN_KEY_PLACEHOLDER"))
                            .params("releaseChannel", AppConfig.releaseChannel)
                            .params("salesChannel", AppConfig.salesChannel)
                            .execute().body().string();
                    Logger.debug("PayLog",response);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(response)) {
                    OrderAddBean orderAddBean = JsonBean.parseObject(response, OrderAddBean.class);
                    // A reply is accepted when rechargeRecordId is non-null. The PayReq fields are
                    // then read from data.
                    if(orderAddBean.rechargeRecordId!=null) {
                        // The API is created and registered with WX_APP_ID on each recharge, while
                        // request.appId comes from the reply.
                        IWXAPI msgApi = WXAPIFactory.createWXAPI(activity, ShareAppKeys.WX_APP_ID);
                        msgApi.registerApp(ShareAppKeys.WX_APP_ID);
                        PayReq request = new PayReq();
                        request.appId = orderAddBean.data.appid; //应用APPID
                        request.partnerId = orderAddBean.data.partnerid;//商户号
                        request.prepayId = orderAddBean.data.prepayid;//预支付订单
                        request.nonceStr = orderAddBean.data.noncestr;//随机字符串
                        request.timeStamp = orderAddBean.data.timestamp;//时间戳
                        // packageValue is the fixed string "Sign=WXPay". The other fields are
                        // copied unchanged from data.
                        request.packageValue = "Sign=WXPay";
                        request.sign = orderAddBean.data.sign;//签名
                        msgApi.sendReq(request);
                    }
                }
            }
        }).start();
    }
}
