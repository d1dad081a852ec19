/*
 * Returns the raw response body as a string for a signed request while a blocking spinner is
 * shown. onBefore signs through the parent and then shows the dialog. onAfter casts the result to
 * String and passes it to dismissProgress, which runs the parent's onAfter and then closes the
 * dialog.
 */
package com.quavivex.android.ILYReader.callback;

import android.app.Activity;
import android.app.ProgressDialog;
import android.support.annotation.Nullable;
import android.view.Window;

import com.android.http.okhttp.okhttputils.request.BaseRequest;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Extending the raw SignedCallback makes the result type Object, which is why onAfter casts to
 * String.
 */
public abstract class StringProgressCallback extends SignedCallback {
    private ProgressDialog progressDialog;

    public StringProgressCallback(Activity activity) {
        progressDialog = new ProgressDialog(activity);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("请求网络中...");
    }

    @Override
    public void onBefore(BaseRequest request) {
        super.onBefore(request);
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    @Override
    public void onAfter(boolean isFromCache, @Nullable Object s, Call call, Response response, @Nullable Exception e) {
        // The cast holds because parseNetworkResponse returns the body string; a null result casts
        // to null without error.
        dismissProgress(isFromCache, (String) s, call, response, e);
    }

    public void dismissProgress(boolean isFromCache, @Nullable String s, Call call, Response response, @Nullable Exception e) {
        super.onAfter(isFromCache, s, call, response, e);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public Object parseNetworkResponse(Response response) throws Exception {
        return readBody(response);
    }

    /**
     * Public so subclasses can change how the body is read; with OkHttp the body can be consumed
     * only once.
     */
    public String readBody(Response response) throws Exception {
        return response.body().string();
    }
}
