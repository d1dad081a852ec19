/*
 * Sends a GET through OkHttpUtils, adding each map entry as a query parameter. It then passes
 * either the response body string or the error to the given HttpCallback.
 */
package http;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.android.http.okhttp.okhttputils.callback.StringCallback;
import com.android.http.okhttp.okhttputils.request.GetRequest;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * GET请求, 返回应答原文
 */
public class HttpUtil {

    public static void request(String url, HashMap<String, String> params, final HttpCallback callback) {
        GetRequest request = OkHttpUtils.get(url);
        // A null params map sends the URL exactly as given.
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                request.params(param.getKey(), param.getValue());
            }
        }
        request.execute(new StringCallback() {
            @Override
            public void onResponse(boolean isFromCache, String s, Request request, Response response) {
                callback.onSuccess(s);
            }

            @Override
            public void onError(boolean isFromCache, Call call, Response response, Exception e) {
                // The failure report carries the request taken from the failed Call, together with
                // the exception.
                callback.onFailure(call.request(), e);
            }
        });
    }
}
