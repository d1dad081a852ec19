package com.quavivex.android.ILYReader.pay;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.quavivex.android.ILYReader.bean.OrderAddBean;
import com.quavivex.android.ILYReader.callback.ResultCallback;

import app.util.AppConfig;
import app.util.JsonBean;
import app.util.Logger;
import app.util.SignUtils;

/**
 * 银联充值: 下充值单, 再查询订单状态
 */
public class UnionThirdPay {

    public static void pay(final Activity activity, final String userId, final String money) {
        new Thread(new Runnable() {
            @Override public void run() {
                String signStr = userId + "3" + userId + money + "0" + AppConfig.version + "SIGN_KEY_PLACEHOLDER";
                String response = null;
                try {
                    response = OkHttpUtils.post("http://pay-api.example/ilereader/pay/recharge/order/3")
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
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(response)) {
                    OrderAddBean orderAddBean = JsonBean.parseObject(response, OrderAddBean.class);
                    if (orderAddBean.rechargeRecordId != null) {
                        OrderStatusPoller.pollOrderStatus(orderAddBean.rechargeRecordId, new ResultCallback() {
                            @Override
                            public void onResult(final boolean isSuccess, String url) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String message = isSuccess ? "支付成功" : "支付失败";
                                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                                        Intent payCompleteIntent = new Intent("pay_complete");
                                        payCompleteIntent.putExtra("result", isSuccess ? 1 : 0);
                                        payCompleteIntent.putExtra("msg", message);
                                        activity.sendBroadcast(payCompleteIntent);
                                    }
                                });
                            }
                        });
                    }
                }
            }
        }).start();
    }
}
