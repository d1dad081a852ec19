/*
 * Recharges through union pay. On a background thread it places a recharge order with payWay "3",
 * then has OrderStatusPoller watch the returned rechargeRecordId. The outcome is reported with a
 * toast and a pay_complete broadcast.
 */
package com.quavivex.android.ILYReader.pay;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.quavivex.android.ILYReader.bean.OrderAddBean;
import com.quavivex.android.ILYReader.callback.ResultCallback;

import app.util.JsonBean;

/**
 * 银联充值: 下充值单, 再查询订单状态
 */
public class UnionThirdPay {

    public static void pay(final Activity activity, final String userId, final String money) {
        new Thread(new Runnable() {
            @Override public void run() {
                String response = AlipayRechargeManager.submitRechargeOrder(userId, money, "3");
                if (!TextUtils.isEmpty(response)) {
                    OrderAddBean orderAddBean = JsonBean.parseObject(response, OrderAddBean.class);
                    // Nothing is reported if the order reply is empty or lacks rechargeRecordId.
                    if (orderAddBean.rechargeRecordId != null) {
                        OrderStatusPoller.pollOrderStatus(orderAddBean.rechargeRecordId, new ResultCallback() {
                            @Override
                            public void onResult(final boolean isSuccess, String url) {
                                // runOnUiThread makes the toast and the broadcast run on the UI
                                // thread whatever thread calls onResult.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Unlike the Alipay path there is no pending state: the
                                        // broadcast carries result 1 for success and 0 otherwise,
                                        // with the same extras that sendPayResult uses.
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
