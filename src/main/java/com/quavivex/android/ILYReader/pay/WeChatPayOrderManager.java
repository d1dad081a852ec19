/*
 * Places monthly-subscription orders and hands WeChat payments to the WeChat SDK. downOrder is the
 * shared order request, called with purchase type "11" here and "2" by AliPayOrderManager.
 * submitOrder runs it on a background thread and, when the reply has data, builds a PayReq from
 * the returned payData and sends it. The payment outcome is not handled in this class.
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

/**
 * 包月订单微信支付
 */
public class WeChatPayOrderManager {
    private static WeChatPayOrderManager instance;
    private static Activity activity;

    private WeChatPayOrderManager(Activity activity) {
        WeChatPayOrderManager.activity = activity;
    }

    /**
     * There is one shared instance; each call swaps in the given activity, which submitOrder uses
     * to create the WeChat API object.
     */
    public static synchronized WeChatPayOrderManager getInstance(Activity activity) {
        if (instance == null) {
            instance = new WeChatPayOrderManager(activity);
        }
        WeChatPayOrderManager.activity = activity;
        return instance;
    }

    /**
     * 包月下单, purchaseType 2 支付宝, 11 微信; 返回服务端应答, 失败为null
     */
    static String downOrder(String purchaseType, String userId, String bookId, String calObj, String account,
            String cpid, String calObjName, String payMoney) {
        // The signed string is userId, bookId, calObj, userId again as the purchaser, payMoney,
        // purchaseType, version, account and salesChannel, then the key. cpid, calObjName and
        // releaseChannel are sent but are not part of it.
        String signStr = userId + bookId + calObj + userId + payMoney + purchaseType + AppConfig.version + account
                + AppConfig.salesChannel + "SIGN_KEY_PLACEHOLDER";
        try {
            // This is a synchronous request, so callers must be off the main thread; any exception
            // yields null instead of a reply.
            return OkHttpUtils.post("http://pay-api.example/ilereader/pay/monthlyOrder/downOrder")
                    .params("userId", userId)
                    .params("bookId", bookId)
                    .params("calObj", calObj)
                    .params("account", account)
                    .params("cpid", cpid)
                    .params("calObjName", calObjName)
                    .params("payMoney", payMoney)
                    .params("purchaser", userId)
                    .params("purchaseType", purchaseType)
                    .params("sourceType", "0")
                    .params("version", AppConfig.version)
                    .params("releaseChannel", AppConfig.releaseChannel)
                    .params("salesChannel", AppConfig.salesChannel)
                    .params("authorcator", SignUtils.sign(signStr, "SIGN_KEY_PLACEHOLDER"))
                    .execute().body().string();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void submitOrder(final String userId, final String bookId, final String calObj, final String account,
            final String cpid, final String calObjName, final String payMoney) {
        new Thread(new Runnable() {
            @Override public void run() {
                String response = downOrder("11", userId, bookId, calObj, account, cpid, calObjName, payMoney);
                Logger.debug("PayLog", response);
                if (!TextUtils.isEmpty(response)) {
                    SdkUnifiedOrder sdkUnifiedOrder = JsonBean.parseObject(response, SdkUnifiedOrder.class);
                    // Only data is checked here, not code, whereas the Alipay order path also
                    // requires code 0.
                    if (sdkUnifiedOrder.data != null) {
                        IWXAPI msgApi = WXAPIFactory.createWXAPI(activity, ShareAppKeys.WX_APP_ID);
                        msgApi.registerApp(ShareAppKeys.WX_APP_ID);
                        PayReq request = new PayReq();
                        request.appId = sdkUnifiedOrder.data.payData.appid; //应用APPID
                        request.partnerId = sdkUnifiedOrder.data.payData.partnerid;//商户号
                        request.prepayId = sdkUnifiedOrder.data.payData.prepayid;//预支付订单
                        request.nonceStr = sdkUnifiedOrder.data.payData.noncestr;//随机字符串
                        request.timeStamp = sdkUnifiedOrder.data.payData.timestamp;//时间戳
                        // This is the fixed package value for WeChat app pay; the other fields are
                        // copied unchanged from payData.
                        request.packageValue = "Sign=WXPay";
                        request.sign = sdkUnifiedOrder.data.payData.sign;//签名
                        // sendReq only hands the request to WeChat; this method neither waits for
                        // the payment result nor reports it.
                        msgApi.sendReq(request);
                    }
                }
            }
        }).start();
    }
}
