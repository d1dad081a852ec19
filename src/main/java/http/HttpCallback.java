/*
 * Receives the outcome of an HTTP call: the failed request with its exception, or the response
 * body string.
 */
package http;

import okhttp3.Request;

/**
 * 请求结果, 在主线程回调
 */
public interface HttpCallback {
    void onFailure(Request request, Exception e);

    void onSuccess(String response);
}
