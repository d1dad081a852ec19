/*
 * Places coin recharge orders, runs the Alipay payment for them and reports Alipay results to the
 * user. rechargeByAlipay sends the order on a background thread, pays with PayTask and posts the
 * raw result to a handler that calls sendPayResult. UnionThirdPay also uses submitRechargeOrder,
 * and AliPayOrderManager also uses sendPayResult.
 */
package com.quavivex.android.ILYReader.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.quavivex.android.ILYReader.bean.OrderAddBean;

import app.util.AppConfig;
import app.util.JsonBean;
import app.util.Logger;
import app.util.SignUtils;

/**
 * 支付宝充值
 */
public class AlipayRechargeManager {
    private static AlipayRechargeManager instance;
    private static Activity activity;

    private AlipayRechargeManager(Activity activity) {
        AlipayRechargeManager.activity = activity;
    }

    /**
     * There is one shared instance; each call replaces the static activity that PayTask, the toast
     * and the broadcast use.
     */
    public static synchronized AlipayRechargeManager getInstance(Activity activity) {
        if (instance == null) {
            instance = new AlipayRechargeManager(activity);
        }
        AlipayRechargeManager.activity = activity;
        return instance;
    }

    public void rechargeByAlipay(final String userId, final String money) {
        new Thread(new Runnable() {
            @Override public void run() {
                String response = submitRechargeOrder(userId, money, "2");
                if (!TextUtils.isEmpty(response)) {
                    OrderAddBean orderAddBean = JsonBean.parseObject(response, OrderAddBean.class);
                    // An empty reply, or one without rechargeRecordId, ends the flow silently.
                    if (orderAddBean.rechargeRecordId != null) {
                        //调用支付接口，获取支付结果
                        String result = new PayTask(activity).pay(orderAddBean.data.orderInfo, true);
                        handler.sendMessage(handler.obtainMessage(PAY_MESSAGE, result));
                    }
                }
            }
        }).start();
    }

    /**
     * 下充值单（payWay：2 支付宝，3 银联，同微信充值的 11），返回服务器的应答；请求失败时为 null
     */
    static String submitRechargeOrder(String userId, String money, String payWay) {
        // The signed string joins, in this order, userId, payWay, userId again as the rechargeId,
        // money, sourceType "0", the version and the key. For userId u, payWay 2, money 10 and
        // version v, it starts "u2u100v".
        String signStr = userId + payWay + userId + money + "0" + AppConfig.version + "SIGN_KEY_PLACEHOLDER";
        String response = null;
        try {
            // execute() blocks until the reply arrives, so this must run off the main thread; each
            // shown caller runs it inside a new Thread.
            response = OkHttpUtils.post("http://pay-api.example/ilereader/pay/recharge/order/" + payWay)
                    .params("userId", userId)
                    .params("rechargeId", userId)
                    .params("money", money)
                    .params("sourceType", "0")
                    .params("version", AppConfig.version)
                    .params("authorcator", SignUtils.sign(signStr, "SIGN_KEY_PLACEHOLDER"))
                    .params("releaseChannel", AppConfig.releaseChannel)
                    .params("salesChannel", AppConfig.salesChannel)
                    .execute().body().string();
            Logger.debug("PayLog", response);
        } catch (Exception e) {
            // Any exception is only printed and leaves response null.
            e.printStackTrace();
        }
        return response;
    }

    private static final int PAY_MESSAGE = 1;

    /**
     * A Handler built with no arguments uses the looper of the thread that creates the instance,
     * so getInstance must first run on a looper thread such as the main thread.
     */
    private Handler handler = new Handler() {
        @Override public void handleMessage(Message msg) {
            if (msg.what == PAY_MESSAGE) {
                sendPayResult(activity, (String) msg.obj);
            }
        }
    };

    /**
     * 按支付宝结果提示并发出 pay_complete 广播
     */
    static void sendPayResult(Activity activity, String result) {
        AlipayResult alipayResult = new AlipayResult(result);
        alipayResult.parse();
        String resultStatus = alipayResult.getResultStatus();
        String message;
        // 9000 is success and 8000 is pending; any other status counts as failure, including null
        // when nothing could be parsed.
        if (TextUtils.equals(resultStatus, "9000")) {
            message = "支付成功";
        } else if (TextUtils.equals(resultStatus, "8000")) {
            message = "支付结果确认中";
        } else {
            message = "支付失败";
        }
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        Intent payCompleteIntent = new Intent("pay_complete");
        // Only 9000 reports result 1; a pending 8000 is broadcast as 0 with its own message.
        payCompleteIntent.putExtra("result", TextUtils.equals(resultStatus, "9000") ? 1 : 0);
        payCompleteIntent.putExtra("msg", message);
        activity.sendBroadcast(payCompleteIntent);
    }
}
