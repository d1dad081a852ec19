/*
 * Checks a recharge order's status up to three times on a background thread, with doubling waits.
 * It reports the first success or a final failure through callback, which runs on that worker
 * thread.
 */
package com.quavivex.android.ILYReader.pay;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.quavivex.android.ILYReader.bean.StatusCode;
import com.quavivex.android.ILYReader.callback.ResultCallback;

import app.util.JsonBean;
import app.util.StringUtils;

import java.io.IOException;

public class OrderStatusPoller {
    public static void pollOrderStatus(final String orderId, final ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The delay doubles before each sleep, so the waits are 2000, 4000 and 8000 ms,
                // about 14 s in total before the last query.
                long delay = 1000;
                for (int i = 0; i < 3; i++) {
                    delay *= 2;
                    // An interrupt only cuts the current wait short, and the query still runs.
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                    }
                    String url = "http://203.0.113.10:8081/gdcdreader/pay/recharge/query/order/" + orderId;
                    try {
                        String responseString = OkHttpUtils.get(url).execute().body().string();
                        if (!StringUtils.isBlank(responseString)) {
                            StatusCode statusCode = JsonBean.parseObject(responseString, StatusCode.class);
                            // Code "1" counts as done: the callback gets true with the queried
                            // URL, and the thread stops.
                            if (statusCode != null && statusCode.code.equals("1")) {
                                callback.onResult(true, url);
                                return;
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // This is reached after three queries without code "1", including queries that
                // threw IOException.
                callback.onResult(false, null);
            }
        }).start();
    }
}
