/*
 * Feedback form: the user types a message and optional contact details, and the "send" button in
 * the action bar posts them together with account and device data. The send button stays disabled
 * until the message has non-blank text, and a successful submit closes the screen.
 */
package com.quavivex.android.ILYReader.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.base.BaseActivity;
import com.quavivex.android.ILYReader.bean.CommonResultInfo;
import com.quavivex.android.ILYReader.callback.JsonCallback;

import user.AccountManager;

import app.util.AppConfig;
import app.util.DeviceUtils;

import okhttp3.Request;
import okhttp3.Response;

public class FeedbackActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, FeedbackActivity.class));
    }

    /**
     * The content field decides whether sending is allowed; the contact field is read only when
     * sending.
     */
    private EditText et_feedback_content;
    private EditText et_feedback_contactinfomation;
    private TextView tv_right;

    @Override
    protected View createActionBarView(Bundle savedInstanceState) {
        View view = mInflater.inflate(R.layout.base_actionbar_all, null);
        TextView tv_title = view.findViewById(R.id.tv_title);
        tv_title.setText("意见反馈");
        ImageView iv_return = view.findViewById(R.id.iv_return);
        iv_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        tv_right = view.findViewById(R.id.tv_right);
        tv_right.setText("发送");
        // Disabled until the content watcher in createContentView sees non-blank text.
        tv_right.setEnabled(false);
        tv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sending requires a logged-in account; when checkLogin returns false, no request
                // is made.
                if (!checkLogin()) {
                    return;
                }
                // Posts the untrimmed text of both fields along with user id, account name, app
                // version, IMEI, SIM code and device model; content type and source type are fixed
                // at "1" and "0".
                OkHttpUtils.post("https://api.reader.example/app/feedback/process/add")
                        .params("userId", AccountManager.getInstance().getSavedUserId())
                        .params("account", AccountManager.getInstance().getAccount().getAccount())
                        .params("sourceType", "0")
                        .params("appVserion", AppConfig.appVersion)
                        .params("content", et_feedback_content.getText().toString())
                        .params("contentType", "1")
                        .params("contactInformation", et_feedback_contactinfomation.getText().toString())
                        .params("imei", DeviceUtils.getImei(mContext))
                        .params("simCode", DeviceUtils.getSimCode(mContext))
                        .params("deviceModel", DeviceUtils.getDeviceModel())
                        .execute(new JsonCallback<CommonResultInfo>(CommonResultInfo.class) {

                            @Override
                            public void onResponse(boolean isFromCache, CommonResultInfo statusCode, Request request, @Nullable Response response) {
                                handleFeedbackResponse(isFromCache, statusCode, request, response);
                            }

                            private void handleFeedbackResponse(boolean isFromCache, CommonResultInfo statusCode, Request request, @Nullable Response response) {
                                // The screen closes only when a result is parsed and isSuccess()
                                // holds; a null result also shows the failure toast, so the user
                                // can retry with the text still in place.
                                if (statusCode != null && statusCode.isSuccess()) {
                                    showToast("提交成功，谢谢您的反馈！");
                                    finish();
                                } else {
                                    showToast("提交失败，请重试！");

                                }
                            }
                        });
            }
        });
        return view;
    }

    @Override
    protected View createContentView(ViewGroup container, Bundle savedInstanceState) {
        View v = mInflater.inflate(R.layout.activity_feedback, null);
        et_feedback_content = v.findViewById(R.id.et_feedback_content);
        et_feedback_content.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Whitespace-only content counts as empty, so a message of spaces cannot be sent.
                if (TextUtils.isEmpty(editable.toString().trim())) {
                    tv_right.setEnabled(false);
                } else {
                    tv_right.setEnabled(true);
                }
            }
        });
        // The contact field has no watcher and may be left empty.
        et_feedback_contactinfomation = v.findViewById(R.id.et_feedback_contactinfomation);

        return v;
    }
}
