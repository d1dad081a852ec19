/*
 * Puts a blocking spinner dialog around a JSON request. Both constructors pass the Class or Type
 * on to JsonCallback and then build the dialog. onBefore signs the request through the parent and
 * then shows the dialog, and onAfter runs the parent's handling and then closes it.
 */
package com.quavivex.android.ILYReader.callback;

import android.app.Activity;
import android.app.ProgressDialog;
import android.support.annotation.Nullable;
import android.view.Window;

import com.android.http.okhttp.okhttputils.request.BaseRequest;

import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Response;

public abstract class ProgressJsonCallback<T> extends JsonCallback<T> {
    private ProgressDialog progressDialog;

    /**
     * Both constructors use this; the dialog has no title and ignores outside touches, so it stays
     * up until the request ends.
     */
    private void initDialog(Activity activity) {
        progressDialog = new ProgressDialog(activity);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("请求网络中...");
    }

    public ProgressJsonCallback(Activity activity, Class<T> clazz) {
        super(clazz);
        initDialog(activity);
    }

    public ProgressJsonCallback(Activity activity, Type type) {
        super(type);
        initDialog(activity);
    }

    @Override
    public void onBefore(BaseRequest request) {
        // Calling super first adds nonce, timestamp and sign to the parameters before the dialog
        // appears.
        super.onBefore(request);
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    @Override
    public void onAfter(boolean isFromCache, @Nullable T t, Call call, @Nullable Response response, @Nullable Exception e) {
        super.onAfter(isFromCache, t, call, response, e);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
