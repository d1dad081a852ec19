/*
 * Bottom sheet that cancels a subscription by phone number and SMS code. The get-code view sends
 * an unsubscribe-order request, and on success it starts a 60-second countdown driven by a
 * main-thread Handler. Confirm checks both inputs, shows a LoadingDialog and posts the code to the
 * checkAuth endpoint; on success it notifies the UnsubscribeListener and dismisses. Both requests
 * read the same WoMusiceResult envelope, whose returnMsg is parsed again as JSON. dismiss clears
 * pending countdown ticks, resets the code view and hides the loading dialog.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import app.util.PhoneUtils;
import app.util.ToastUtils;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.android.http.okhttp.okhttputils.request.PostRequest;
import com.google.gson.Gson;
import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.bean.WoMusiceResult;
import com.quavivex.android.ILYReader.callback.JsonCallback;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 沃音乐退订
 */
public class UnsubscribeDialog extends Dialog implements View.OnClickListener {

    private TextView confirmView;
    private TextView codeView;
    private EditText phoneEdit;
    private EditText codeEdit;
    /**
     * Created lazily on first showLoading and reused afterwards.
     */
    protected LoadingDialog loadingDialog;
    /**
     * Kept as text; both requests scale it by 100 into an integer, e.g. "6.00" is sent as "600".
     */
    private String price;
    private UnsubscribeListener listener;


    /**
     * Seconds left before a new code may be requested; it stays at 60 between countdowns.
     */
    private int countdown = 60;
    /**
     * Bound to the main looper, so countdown ticks can update views directly.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public UnsubscribeDialog(Context context, String price) {
        super(context, R.style.bottomDialogStyle);
        this.price = price;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_unsubscribe);
        findViewById(R.id.iv_close).setOnClickListener(this);
        confirmView = findViewById(R.id.tv_confirm);
        confirmView.setEnabled(true);
        confirmView.setOnClickListener(this);
        codeView = findViewById(R.id.get_code_tv);
        phoneEdit = findViewById(R.id.et_phone);
        codeEdit = findViewById(R.id.et_code);
        codeView.setOnClickListener(this);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM;
        getWindow().setAttributes(lp);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_confirm:
                submitUnsubscribe(true);
                break;
            case R.id.iv_close:
                cancel();
                break;
            case R.id.get_code_tv:
                sendVerifyCode(true);
                break;
        }
    }

    /**
     * Validates the phone number, then asks the server to send a code. The flag picks both the
     * path suffix and channelId. A non-zero returnCode toasts returnMsg; a null result toasts
     * nothing.
     */
    private void sendVerifyCode(boolean product) {
        String phoneNo = phoneEdit.getText().toString().trim();
        if (!PhoneUtils.isPhoneNumber(phoneNo)) {
            ToastUtils.showToast(getContext(), "手机号码输入有误，请重新输入");
            return;
        }
        String url = "https://pay.bookstore.example:8082/reader/pay/unsubscribeOrder/" + (product ? "66" : "65");
        PostRequest request = OkHttpUtils.post(url);
        request.params("channelId", product ? "lxwyyzybycs2" : "lxwyyzybycs").
                params("phoneNo", phoneNo)
                .params("price", String.valueOf((int) (Double.valueOf(price) * 100)));
        request.execute(new JsonCallback<WoMusiceResult>(WoMusiceResult.class) {

            @Override
            public void onResponse(boolean isFromCache, WoMusiceResult t, Request request, @Nullable Response response) {
                handleResponse(isFromCache, t, request, response);
            }

            public void handleResponse(boolean isFromCache, WoMusiceResult t, Request request, @Nullable Response response) {
                if (t == null || t.returnCode != 0) {
                    if (t != null) {
                        ToastUtils.showToast(getContext(), t.returnMsg);
                    }
                    return;
                }
                // On success returnMsg holds a second JSON document, so it is parsed again into
                // the content result, whose isSuccess decides the outcome.
                WoMusiceResult.WoMusiceContentResult contentResult = new Gson().fromJson(t.returnMsg, WoMusiceResult.WoMusiceContentResult.class);
                if (!contentResult.isSuccess()) {
                    ToastUtils.showToast(getContext(), contentResult.description);
                    return;
                }
                // Disabling at once blocks a second request during the first second, before the
                // first tick updates the label.
                codeView.setEnabled(false);
                startCountdown();
            }
        });
    }

    /**
     * Each tick reschedules itself one second later until countdown reaches 0. From 60 the first
     * tick, a second in, shows 59; after 59 ticks resetCountdown restores the label.
     */
    private void startCountdown() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                countdown--;
                if (countdown > 0) {
                    codeView.setText(countdown + "秒后重新发送");
                    codeView.setTextColor(getContext().getResources().getColor(R.color.color_c1cdd6));
                    codeView.setEnabled(false);
                    startCountdown();
                } else {
                    resetCountdown();
                }
            }
        }, 1000);
    }

    /**
     * Sets countdown back to 60 so the next successful request counts down in full.
     */
    private void resetCountdown() {
        codeView.setText(R.string.get_sms_code);
        codeView.setTextColor(getContext().getResources().getColor(R.color.color_ff975d));
        codeView.setEnabled(true);
        countdown = 60;
    }

    /**
     * Requires a valid phone number and a non-empty code before the loading dialog shows.
     * hideLoading runs on every response and on onError, so the spinner cannot stay up after a
     * finished request.
     */
    private void submitUnsubscribe(boolean product) {
        String phoneNo = phoneEdit.getText().toString().trim();
        String code = codeEdit.getText().toString().trim();
        if (!PhoneUtils.isPhoneNumber(phoneNo)) {
            ToastUtils.showToast(getContext(), "手机号码输入有误，请重新输入");
            return;
        }
        if (TextUtils.isEmpty(code)) {
            ToastUtils.showToast(getContext(), "请输入验证码！");
            return;
        }
        String url = "https://pay.bookstore.example:8082/reader/pay/checkAuth/" + (product ? "66" : "65");
        showLoading();
        PostRequest request = OkHttpUtils.post(url);
        request.params("channelId", product ? "lxwyyzybycs2" : "lxwyyzybycs").
                params("phoneNo", phoneNo)
                .params("verifyCode", code)
                .params("price", String.valueOf((int) (Double.valueOf(price) * 100)));
        request.execute(new JsonCallback<WoMusiceResult>(WoMusiceResult.class) {

            @Override
            public void onResponse(boolean isFromCache, WoMusiceResult t, Request request, @Nullable Response response) {
                handleResponse(isFromCache, t, request, response);
            }

            public void handleResponse(boolean isFromCache, WoMusiceResult t, Request request, @Nullable Response response) {
                hideLoading();
                if (t == null || t.returnCode != 0) {
                    if (t != null) {
                        ToastUtils.showToast(getContext(), t.returnMsg);
                    }
                    return;
                }
                WoMusiceResult.WoMusiceContentResult contentResult = new Gson().fromJson(t.returnMsg, WoMusiceResult.WoMusiceContentResult.class);
                if (!contentResult.isSuccess()) {
                    ToastUtils.showToast(getContext(), contentResult.description);
                    return;
                }
                // The listener runs before dismiss, while the dialog is still showing; the success
                // toast uses the server's description.
                if (listener != null) {
                    listener.onSuccess();
                }
                UnsubscribeDialog.this.dismiss();
                ToastUtils.showToast(getContext(), contentResult.description);
            }

            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                hideLoading();
            }
        });
    }

    protected void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(getContext());
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    protected void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Removing every queued callback stops a pending tick from touching views after close.
     * codeView is null when dismiss runs before onCreate, so the reset is skipped then.
     */
    @Override
    public void dismiss() {
        handler.removeCallbacksAndMessages(null);
        if (codeView != null) {
            resetCountdown();
        }
        hideLoading();
        super.dismiss();
    }

    public void setOnSuccessListener(UnsubscribeListener listener) {
        this.listener = listener;
    }

    public interface UnsubscribeListener {
        void onSuccess();
    }

}
