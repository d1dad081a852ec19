/*
 * Places a VIP order with the pay server on a background thread, hands the returned order info to
 * the Alipay SDK, and reports the outcome on the handler's thread. payByAlipay signs and posts the
 * order fields. A code-0 reply with data goes to PayTask.pay, and its result string is posted as
 * PAY_MESSAGE to handler. handler parses it with AlipayResult, shows a toast and sends a
 * "pay_complete" broadcast. The worker thread and the handler both read one static activity, which
 * each getInstance call replaces.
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
import com.quavivex.android.ILYReader.bean.SdkUnifiedOrder;
import com.quavivex.android.ILYReader.callback.ResultCallback;

import app.util.AppConfig;
import app.util.JsonBean;
import app.util.Logger;
import app.util.SignUtils;

public class AlipayPayManager {
    private static AlipayPayManager instance;
    /**
     * Each getInstance call overwrites this, so the SDK, toasts and broadcasts use the activity
     * passed last, even for a payment started earlier.
     */
    private static Activity activity;
    private ResultCallback callback;

    private AlipayPayManager(Activity activity) {
        AlipayPayManager.activity = activity;
    }

    /**
     * The first call creates the instance, and that builds handler with the no-arg Handler
     * constructor. So the first call must come from a thread with a Looper, and results are
     * handled on that thread.
     */
    public static synchronized AlipayPayManager getInstance(Activity activity) {
        if (instance == null) {
            instance = new AlipayPayManager(activity);
        }
        AlipayPayManager.activity = activity;

        return instance;
    }

    public void payByAlipay(final String userId, final String calObj, final String account) {
        new Thread(new Runnable() {
            @Override public void run() {
                // userId, calObj, userId again, the literal "20", version, account, sales channel
                // and the key string are joined in that order. The result is signed with the same
                // key and sent as authorcator.
                String signStr = userId + calObj + userId + "20" + AppConfig.version + account + AppConfig.salesChannel + "SIGN_KEY_PLACEHOLDER";
                String response = null;
                try {
                    response = OkHttpUtils.post("http://pay-api.example/ilereader/vip/vipOrder/vipDownOrder")
                            .params("userId", userId)
                            .params("account", account)
                            .params("calObj", calObj)
                            .params("purchaser", userId)
                            .params("purchaseType", "2")
                            .params("sourceType", "0")
                            .params("version", AppConfig.version)
                            .params("salesChannel", AppConfig.salesChannel)
                            .params("authorcator", SignUtils.sign(signStr, "SIGN_KEY_PLACEHOLDER"))
                            .execute().body().string();
                    Logger.debug("PayLog", response);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(response)) {
                    SdkUnifiedOrder sdkUnifiedOrder = JsonBean.parseObject(response, SdkUnifiedOrder.class);
                    // Only code 0 with non-null data starts the SDK. Any other reply is dropped
                    // without notice.
                    if (sdkUnifiedOrder.code == 0 && sdkUnifiedOrder.data != null) {
                        // PayTask.pay blocks until the Alipay flow ends, which is why this runs on
                        // the worker thread.
                        PayTask alipay = new PayTask(activity);
                        //调用支付接口，获取支付结果
                        String result = alipay.pay(sdkUnifiedOrder.data.payData.orderInfo, true);
                        Message msg = new Message();
                        msg.what = PAY_MESSAGE;
                        msg.obj = result;
                        handler.sendMessage(msg);
                    }
                }
            }
        }).start();
    }

    private static final int PAY_MESSAGE = 1;

    private Handler handler = new Handler() {
        @Override public void handleMessage(Message msg) {
            if (msg.what == PAY_MESSAGE) {
                String result = (String) msg.obj;
                AlipayResult alipayResult = new AlipayResult(result);
                alipayResult.parse();
                String resultStatus = alipayResult.getResultStatus();
                // Status 9000 sends result 1. Status 8000 and every other status send result 0, so
                // receivers must read msg to tell pending from failed.
                if (TextUtils.equals(resultStatus, "9000")) {
                    Toast.makeText(activity, "支付成功", Toast.LENGTH_SHORT).show();
                    Intent payCompleteIntent = new Intent("pay_complete");
                    payCompleteIntent.putExtra("result", 1);
                    payCompleteIntent.putExtra("msg", "支付成功");
                    // Only the success broadcast goes through the application context. The other
                    // two are sent from the activity.
                    activity.getApplication().sendBroadcast(payCompleteIntent);
                } else if (TextUtils.equals(resultStatus, "8000")) {
                    Toast.makeText(activity, "支付结果确认中", Toast.LENGTH_SHORT).show();
                    Intent payCompleteIntent = new Intent("pay_complete");
                    payCompleteIntent.putExtra("result", 0);
                    payCompleteIntent.putExtra("msg", "支付结果确认中");
                    activity.sendBroadcast(payCompleteIntent);
                } else {
                    Toast.makeText(activity, "支付失败", Toast.LENGTH_SHORT).show();
                    Intent payCompleteIntent = new Intent("pay_complete");
                    payCompleteIntent.putExtra("result", 0);
                    payCompleteIntent.putExtra("msg", "支付失败");
                    activity.sendBroadcast(payCompleteIntent);
                }
            }
        }
    };
}
