/*
 * Wraps a bitmap download callback in a modal spinner dialog. The constructor builds the dialog
 * for the given Activity, onBefore shows it when the request starts, and onAfter hides it through
 * dismissProgress when the request ends. The class stays abstract, so subclasses supply the other
 * callback methods.
 */
package com.quavivex.android.ILYReader.callback;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.view.Window;

import com.android.http.okhttp.okhttputils.callback.BitmapCallback;
import com.android.http.okhttp.okhttputils.request.BaseRequest;

import okhttp3.Call;
import okhttp3.Response;

public abstract class BitmapProgressCallback extends BitmapCallback {
    private ProgressDialog progressDialog;

    /**
     * The dialog needs an Activity context; outside touches do not close it, so the spinner stays
     * until onAfter.
     */
    public BitmapProgressCallback(Activity activity) {
        progressDialog = new ProgressDialog(activity);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("请求网络中...");
    }

    @Override
    public void onBefore(BaseRequest request) {
        // This guard stops a second onBefore from showing the same dialog again.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    @Override
    public void onAfter(boolean isFromCache, @Nullable Bitmap bitmap, Call call, @Nullable Response response, @Nullable Exception e) {
        dismissProgress(isFromCache, bitmap, call, response, e);
    }

    /**
     * Public so that a subclass overriding onAfter can still close the dialog; the bitmap, call,
     * response and exception arguments are not used here.
     */
    public void dismissProgress(boolean isFromCache, @Nullable Bitmap bitmap, Call call, @Nullable Response response, @Nullable Exception e) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
