// Stand-in for the okhttputils HTTP wrapper: hands every request on to okhttp 3.
package com.android.http.okhttp.okhttputils;

import android.os.Handler;
import android.os.Looper;

import com.android.http.okhttp.okhttputils.request.DeleteRequest;
import com.android.http.okhttp.okhttputils.request.GetRequest;
import com.android.http.okhttp.okhttputils.request.PostRequest;

import okhttp3.OkHttpClient;

public class OkHttpUtils {
    private static OkHttpClient client;
    private static Handler delivery;

    public static GetRequest get(String url) {
        return new GetRequest(url);
    }

    public static PostRequest post(String url) {
        return new PostRequest(url);
    }

    public static DeleteRequest delete(String url) {
        return new DeleteRequest(url);
    }

    public static synchronized OkHttpClient getOkHttpClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    /** Runs the callbacks on the main thread. */
    public static synchronized Handler getDelivery() {
        if (delivery == null) {
            delivery = new Handler(Looper.getMainLooper());
        }
        return delivery;
    }
}
