/*
 * Registers a new account by phone number. The user enters a phone number, an SMS code and a
 * password, asks the server to send the code, then submits. Submission runs three steps in order:
 * local checks in onClick, a server check of the SMS code, and, only when that check returns code
 * "0", the account creation request. A main-looper Handler drives the resend countdown through the
 * shared timeNum field, while one text watcher and the terms toggle keep the submit button in step
 * with the form. On success the account is saved locally, three broadcasts announce the login and
 * the screen closes.
 */
package com.quavivex.android.ILYReader.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.android.http.okhttp.okhttputils.request.BaseRequest;
import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.base.BaseRefreshActivity;
import com.quavivex.android.ILYReader.bean.Account;
import com.quavivex.android.ILYReader.bean.RegisterInfo;
import com.quavivex.android.ILYReader.bean.StatusCode;
import com.quavivex.android.ILYReader.callback.JsonCallback;

import user.AccountManager;

import app.util.AppConfig;
import app.util.DialogUtils;
import app.util.PhoneUtils;
import app.util.SignUtils;
import app.util.StringUtils;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class RegisterActivity extends BaseRefreshActivity {
    private EditText register_phone_et, register_code_et, register_psw_et;
    private Button register_btn;
    private TextView get_code_tv, time_code_tv;
    private View dashline;
    private LinearLayout get_code_rl;
    private ImageView btn_read_rule;
    /**
     * Last visible-frame bottom seen by the layout listener. It starts at 0, so the first layout
     * pass always resizes the scroll view.
     */
    private int mLastHeight;
    /**
     * Seconds left on the resend countdown. It is shown as-is when a code is sent, lowered by each
     * tick, and put back to 60 when it reaches 0.
     */
    private int timeNum = 60;
    /**
     * Bound to the main looper so countdown ticks can update views. Its pending callbacks are
     * cleared in onDestroy.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Starts this screen from any Context without extras.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, RegisterActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected View createActionBarView(Bundle savedInstanceState) {
        View headView = mInflater.inflate(R.layout.base_actionbar_return, null);
        TextView tv_title = headView.findViewById(R.id.tv_title);
        tv_title.setText("注册");
        ImageView iv_return = headView.findViewById(R.id.iv_return);
        iv_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back icon just closes the screen; nothing typed is kept.
                finish();
            }
        });
        return headView;
    }

    @Override
    protected void onViewInflated(View view, Bundle savedInstanceState) {
        super.onViewInflated(view, savedInstanceState);
        initViews(view);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_register;
    }

    private void initViews(View view) {
        // Lets the form stretch to the scroll view's height, which the layout listener below keeps
        // resizing.
        sv_root.setFillViewport(true);
        dashline = view.findViewById(R.id.dash_line);
        // Draws the dashed divider on a software layer, a common requirement for dashed strokes on
        // hardware-accelerated views.
        dashline.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        register_phone_et = view.findViewById(R.id.register_phone_et);
        register_code_et = view.findViewById(R.id.register_code_et);
        register_psw_et = view.findViewById(R.id.register_psw_et);
        register_btn = view.findViewById(R.id.register_btn);
        get_code_tv = view.findViewById(R.id.get_code_tv);
        get_code_rl = view.findViewById(R.id.get_code_rl);
        time_code_tv = view.findViewById(R.id.time_code_tv);
        btn_read_rule = view.findViewById(R.id.btn_read_rule);
        // The terms start accepted, so at first only the three fields decide the submit button's
        // state.
        btn_read_rule.setSelected(true);
        time_code_tv.setVisibility(View.GONE);
        register_btn.setOnClickListener(this);
        get_code_tv.setOnClickListener(this);
        btn_read_rule.setOnClickListener(this);
        view.findViewById(R.id.tv_read_rule2).setOnClickListener(this);
        // Runs once before the watchers are attached, so the button starts unclickable while the
        // fields are empty.
        updateSubmitState();
        // One shared watcher on all three fields re-checks the button after every edit.
        register_phone_et.addTextChangedListener(textWatcher);
        register_code_et.addTextChangedListener(textWatcher);
        register_psw_et.addTextChangedListener(textWatcher);

        // Fit the scroll view to the visible window area when the soft keyboard shows or hides
        final View decorView = getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                decorView.getWindowVisibleDisplayFrame(r);
                // Acts only when the visible bottom moves. setLayoutParams triggers another layout
                // pass, and without this check each pass would resize again. Example: a bottom of
                // 1920 with sv_root top at 200 gives a height of 1720; when the keyboard lifts the
                // bottom to 1100, the height becomes 900.
                if (mLastHeight != r.bottom) {
                    mLastHeight = r.bottom;
                    ViewGroup.LayoutParams params = sv_root.getLayoutParams();
                    params.height = r.bottom - sv_root.getTop();
                    sv_root.setLayoutParams(params);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Drops any pending countdown tick so it cannot update views after the screen is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Only onTextChanged does work; it runs updateSubmitState on every keystroke in any of the
     * three fields.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateSubmitState();
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    };

    // Enables the register button only when all fields are filled and the terms are accepted
    private boolean updateSubmitState() {
        // Phone and code only need non-blank text here. Password length counts untrimmed
        // characters, so six spaces pass this gate and are checked again on submit.
        if (!StringUtils.isBlank(register_phone_et.getText().toString()) && !StringUtils.isBlank(register_code_et.getText().toString())
                && register_psw_et.getText().length() >= 6 && btn_read_rule.isSelected()) {
            // The selected state is the greyed look, so a valid form clears it. Clickable is what
            // actually blocks taps.
            register_btn.setSelected(false);
            register_btn.setClickable(true);
            return true;
        } else {
            register_btn.setSelected(true);
            register_btn.setClickable(false);
            return false;
        }
    }

    /**
     * Each tick runs one second after the last and decrements before displaying, so the first tick
     * shows 59. At 0 the request row comes back after about 60 s in total.
     */
    private void startCountdown() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                timeNum--;
                time_code_tv.setText(timeNum + "秒后重新发送");
                if (timeNum > 0) {
                    time_code_tv.setVisibility(View.VISIBLE);
                    get_code_rl.setVisibility(View.GONE);
                    startCountdown();
                } else {
                    time_code_tv.setVisibility(View.GONE);
                    get_code_rl.setVisibility(View.VISIBLE);
                    // Reset so that the next successful send starts the display at 60 again.
                    timeNum = 60;
                }
            }
        }, 1000);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_read_rule:
                // Toggles acceptance of the terms and re-checks the button, because acceptance is
                // one of its conditions.
                if (btn_read_rule.isSelected()) {
                    btn_read_rule.setSelected(false);
                } else {
                    btn_read_rule.setSelected(true);
                }
                updateSubmitState();
                break;
            case R.id.register_btn:
                // The phone format is checked before the password, so each tap shows at most one
                // error toast.
                if (!PhoneUtils.isPhoneNumber(register_phone_et.getText().toString().trim())) {
                    showToast("手机号码输入有误，请重新输入");
                    return;
                }
                if (!PhoneUtils.isValidPassword(register_psw_et.getText().toString().trim())) {
                    showToast("密码必须是6-32位数字或字母");
                    return;
                }
                String phoneNum = register_phone_et.getText().toString().trim();
                String smsCode = register_code_et.getText().toString().trim();
                // This dialog is closed by a failed code check, a failed request or, after
                // registerAccount, in onAfter.
                DialogUtils.show(mContext);
                // Moves on to registerAccount only if the server accepts the code. The password is
                // read from its field again at that point.
                checkSmsCode(phoneNum, smsCode);
                break;
            case R.id.get_code_tv:
                if (!PhoneUtils.isPhoneNumber(register_phone_et.getText().toString().trim())) {
                    showToast("手机号码输入有误，请重新输入");
                    return;
                }
                // Stays disabled until onAfter of the send request, so repeated taps cannot fire
                // duplicate sends.
                get_code_tv.setEnabled(false);
                sendVerifyCode(register_phone_et.getText().toString().trim());
                break;
            case R.id.tv_read_rule2:
                // Opens the terms page.
                ShiYongXieYiActivity.start(mContext);
                break;
        }
    }

    private void sendVerifyCode(String phone) {
        final String url = "https://api.example/reader/sms/sendSMS/add";
        String key = "YOUR_SIGN_KEY";
        String type = "1";
        OkHttpUtils.post(url).params("phoneNum", phone)
                .params("type", type)
                .params("authorcator", SignUtils.sign(phone + type + key, key))
                .execute(new JsonCallback<StatusCode>(StatusCode.class) {
                    @Override
                    public void onResponse(boolean isFromCache, StatusCode statusCode, Request request, @Nullable Response response) {
                        handleSendSms(isFromCache, statusCode, request, response);
                    }

                    public void handleSendSms(boolean isFromCache, StatusCode data, Request request, @Nullable Response response) {
                        // A null body shows nothing. Any code other than "0" shows the server's
                        // desc, or a generic message when desc is blank.
                        if (data != null) {
                            if ("0".equals(data.code)) {
                                showToast("验证码已发送，请注意查收!");
                                // Shows the full 60 at once. The first tick, a second later, shows
                                // 59, and the request row stays hidden until the countdown ends.
                                time_code_tv.setText(timeNum + "秒后重新发送");
                                time_code_tv.setVisibility(View.VISIBLE);
                                get_code_rl.setVisibility(View.GONE);
                                startCountdown();
                            } else {
                                if (StringUtils.isBlank(data.desc)) {
                                    showToast("账号输入有误，请重新输入!");
                                } else {
                                    showToast(data.desc);
                                }
                            }
                        }
                    }

                    @Override
                    public void onAfter(boolean isFromCache, @Nullable StatusCode statusCode, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onAfter(isFromCache, statusCode, call, response, e);
                        // Runs after success or failure and re-enables the send link. During a
                        // countdown its row is hidden anyway.
                        get_code_tv.setEnabled(true);
                    }
                });
    }

    private void checkSmsCode(String phone, String smsCode) {
        final String url = "https://api.example/reader/sms/sendSMS/check";
        final String type = "1";
        OkHttpUtils.post(url).params("phoneNum", phone)
                .params("type", type)
                .params("smsCode", smsCode)
                .execute(new JsonCallback<StatusCode>(StatusCode.class) {
                    @Override
                    public void onBefore(BaseRequest request) {
                        super.onBefore(request);
                        // Shows the base class's loading dialog, in addition to the one opened in
                        // onClick.
                        showLoadingDialog();
                    }

                    @Override
                    public void onResponse(boolean isFromCache, StatusCode statusCode, Request request, @Nullable Response response) {
                        handleCheck(isFromCache, statusCode, request, response);
                    }

                    public void handleCheck(boolean isFromCache, StatusCode data, Request request, @Nullable Response response) {
                        if (data != null) {
                            // Code "0" moves on to account creation, which keeps the dialog up
                            // until its own onAfter. Any other code closes the dialog here and
                            // shows desc.
                            if (data.code.equals("0")) {
                                String trim = register_psw_et.getText().toString().trim();
                                registerAccount(phone, trim);
                            } else {
                                dismissProgressDialogs();
                                showToast(data.desc);
                            }
                        }
                    }

                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);
                        // A network or parse failure closes the dialog.
                        dismissProgressDialogs();
                    }
                });
    }

    private void registerAccount(final String account, String password) {
        final String url = "https://api.example/reader/user";
        OkHttpUtils.post(url).params("account", account)
                .params("password", SignUtils.encode(password))
                .params("nickname", account)
                .params("source", "12")
                .params("version", AppConfig.VERSION)
                .params("releaseChannel", AppConfig.RELEASE_CHANNEL)
                .params("salesChannel", AppConfig.SALES_CHANNEL)
                .params("sourceType", "0")
                .params("clientName", "ILYReader")
                .params("cvId", "1")
                .execute(new JsonCallback<RegisterInfo>(RegisterInfo.class) {
                    @Override
                    public void onResponse(boolean isFromCache, RegisterInfo registerInfo, Request request, @Nullable Response response) {
                        handleRegister(isFromCache, registerInfo, request, response);
                    }

                    public void handleRegister(boolean isFromCache, RegisterInfo data, Request request, @Nullable Response response) {
                        // A missing body or a missing id counts as failure, and the screen stays
                        // open so the user can retry.
                        if (data == null || data.getId() == null) {
                            showToast("注册失败");
                            return;
                        }
                        Account newAccount = new Account();
                        // The server id becomes the local user id as a string. Account and
                        // nickname are both the phone number, matching what was sent.
                        newAccount.setUserId("" + data.getId());
                        newAccount.setAccount(account);
                        newAccount.setNickname(account);
                        AccountManager.getInstance().saveAccount(newAccount);
                        // Three broadcasts follow the save: register, update_info and logined.
                        // RewardActivity, for one, redraws its balance on update_info.
                        Intent intent = new Intent();
                        intent.setAction("register");
                        sendBroadcast(intent);
                        Intent intent2 = new Intent();
                        intent2.setAction("update_info");
                        sendBroadcast(intent2);
                        Intent intent1 = new Intent();
                        intent1.setAction("logined");
                        sendBroadcast(intent1);
                        showToast("注册成功");
                        // Closes the screen after success; onAfter still dismisses the dialog.
                        finish();
                    }

                    @Override
                    public void onAfter(boolean isFromCache, @Nullable RegisterInfo statusCodeRegister, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onAfter(isFromCache, statusCodeRegister, call, response, e);
                        // Runs on success and failure alike, so the dialogs opened for the code
                        // check always close once account creation finishes.
                        dismissProgressDialogs();
                    }
                });
    }
}
