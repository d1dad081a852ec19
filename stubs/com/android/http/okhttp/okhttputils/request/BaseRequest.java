// Stand-in for the okhttputils request builder: url, params, headers; runs on okhttp 3.
package com.android.http.okhttp.okhttputils.request;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.android.http.okhttp.okhttputils.callback.AbsCallback;
import com.android.http.okhttp.okhttputils.model.HttpHeaders;
import com.android.http.okhttp.okhttputils.model.HttpParams;

import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import app.util.AppConfig;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public abstract class BaseRequest<R extends BaseRequest> {
    protected String url;
    protected HttpParams params = new HttpParams();
    protected HttpHeaders headers = new HttpHeaders();

    public BaseRequest(String url) {
        this.url = url;
    }

    public R params(String key, String value) {
        params.put(key, value);
        return (R) this;
    }

    public R params(HttpParams params) {
        this.params.put(params);
        return (R) this;
    }

    public HttpParams getParams() {
        return params;
    }

    public R headers(String key, String value) {
        headers.put(key, value);
        return (R) this;
    }

    public R headers(HttpHeaders headers) {
        this.headers.put(headers);
        return (R) this;
    }

    /** The request body, or null for none. */
    protected abstract RequestBody generateRequestBody();

    protected abstract String method();

    /** The one place where every wrapper request gets its address: through the server setting. */
    protected HttpUrl.Builder urlBuilder() {
        // Every url goes through AppConfig.serverUrl here before it is parsed, while the real
        // okhttputils builds the request from the url it was given.
        return HttpUrl.get(AppConfig.serverUrl(url)).newBuilder();
    }

    /** Adds every text param to the query. */
    protected HttpUrl.Builder queryUrl() {
        HttpUrl.Builder builder = urlBuilder();
        for (Map.Entry<String, List<String>> entry : params.urlParamsMap.entrySet()) {
            for (String value : entry.getValue()) {
                builder.addQueryParameter(entry.getKey(), value);
            }
        }
        return builder;
    }

    protected HttpUrl requestUrl() {
        return urlBuilder().build();
    }

    protected Request generateRequest() {
        Request.Builder builder = new Request.Builder().url(requestUrl()).method(method(), generateRequestBody());
        for (Map.Entry<String, String> entry : headers.headersMap.entrySet()) {
            builder.header(entry.getKey(), entry.getValue());
        }
        return builder.build();
    }

    /** Synchronous: returns okhttp's response. */
    public Response execute() throws IOException {
        return OkHttpUtils.getOkHttpClient().newCall(generateRequest()).execute();
    }

    /**
     * onBefore, then the call; the response is parsed on okhttp's thread, then onResponse or
     * onError and onAfter run on the main thread.
     */
    public <T> void execute(final AbsCallback<T> callback) {
        Runnable start = new Runnable() {
            @Override
            public void run() {
                callback.onBefore(BaseRequest.this);
                Call call = OkHttpUtils.getOkHttpClient().newCall(generateRequest());
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        deliverError(callback, call, null, e);
                    }

                    @Override
                    public void onResponse(final Call call, final Response response) {
                        if (!response.isSuccessful()) {
                            deliverError(callback, call, response, new IOException("HTTP " + response.code()));
                            return;
                        }
                        final T t;
                        try {
                            t = callback.parseNetworkResponse(response);
                        } catch (Exception e) {
                            deliverError(callback, call, response, e);
                            return;
                        } finally {
                            response.close();
                        }
                        OkHttpUtils.getDelivery().post(new Runnable() {
                            @Override
                            public void run() {
                                // isFromCache is always false, since nothing is cached here,
                                // whereas the real library has cache modes and can also deliver a
                                // cached response with true.
                                callback.onResponse(false, t, call.request(), response);
                                callback.onAfter(false, t, call, response, null);
                            }
                        });
                    }
                });
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            start.run();
        } else {
            OkHttpUtils.getDelivery().post(start);
        }
    }

    private static <T> void deliverError(final AbsCallback<T> callback, final Call call, final Response response, final Exception e) {
        if (response != null) {
            response.close();
        }
        OkHttpUtils.getDelivery().post(new Runnable() {
            @Override
            public void run() {
                callback.onError(false, call, response, e);
                callback.onAfter(false, null, call, response, e);
            }
        });
    }
}
