/*
 * Places a monthly-subscription order for Alipay and runs the Alipay payment on a background
 * thread. The raw result then goes to AlipayRechargeManager.sendPayResult on the handler's thread.
 * The order request is WeChatPayOrderManager.downOrder with purchase type "2".
 */
package com.quavivex.android.ILYReader.pay;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.quavivex.android.ILYReader.bean.SdkUnifiedOrder;

import app.util.JsonBean;
import app.util.Logger;

/**
 * 包月订单支付宝支付
 */
public class AliPayOrderManager {
    private static AliPayOrderManager instance;
    private static Activity activity;

    private AliPayOrderManager(Activity activity) {
        AliPayOrderManager.activity = activity;
    }

    /**
     * There is one shared instance, but each call swaps in the given activity, which PayTask and
     * the result toast then use.
     */
    public static synchronized AliPayOrderManager getInstance(Activity activity) {
        if (instance == null) {
            instance = new AliPayOrderManager(activity);
        }
        AliPayOrderManager.activity = activity;
        return instance;
    }

    public void submitOrder(final String userId, final String bookId, final String calObj, final String account,
            final String cpid, final String calObjName, final String payMoney) {
        new Thread(new Runnable() {
            @Override public void run() {
                String response = WeChatPayOrderManager.downOrder("2", userId, bookId, calObj, account, cpid, calObjName, payMoney);
                Logger.debug("PayLog", response);
                if (!TextUtils.isEmpty(response)) {
                    SdkUnifiedOrder sdkUnifiedOrder = JsonBean.parseObject(response, SdkUnifiedOrder.class);
                    // Pays only when the order reply has code 0 and data; otherwise nothing is
                    // shown to the user.
                    if (sdkUnifiedOrder.code == 0 && sdkUnifiedOrder.data != null) {
                        //调用支付接口，获取支付结果
                        String result = new PayTask(activity).pay(sdkUnifiedOrder.data.payData.orderInfo, true);
                        handler.sendMessage(handler.obtainMessage(PAY_MESSAGE, result));
                    }
                }
            }
        }).start();
    }

    private static final int PAY_MESSAGE = 1;

    /**
     * A Handler built with no arguments binds to the looper of the thread that creates this
     * instance, so the first getInstance call must come from a looper thread such as the main
     * thread.
     */
    private Handler handler = new Handler() {
        @Override public void handleMessage(Message msg) {
            if (msg.what == PAY_MESSAGE) {
                AlipayRechargeManager.sendPayResult(activity, (String) msg.obj);
            }
        }
    };
}
