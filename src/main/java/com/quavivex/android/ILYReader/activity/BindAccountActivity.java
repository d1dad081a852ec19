/*
 * Binds a phone number to the saved user account through SMS verification, reusing the
 * registration layout with the password row hidden. The confirm button is enabled only while the
 * phone and code fields are non-blank and the agreement toggle is selected, and this is rechecked
 * on every keystroke and toggle tap. Requesting a code checks the phone format and posts an SMS
 * request of type 3; on success, a 60-second countdown on a main-looper Handler swaps the request
 * link for a timer label. Confirming posts the phone, code, type 3 and saved user id for checking,
 * and asks AccountManager to refresh the account on success. The screen closes when an
 * "update_info" broadcast arrives.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.android.http.okhttp.okhttputils.request.BaseRequest;
import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.base.BaseRefreshActivity;
import com.quavivex.android.ILYReader.bean.StatusCode;
import com.quavivex.android.ILYReader.callback.JsonCallback;

import user.AccountManager;

import app.util.StringUtils;
import app.util.PhoneUtils;
import app.util.DialogUtils;
import app.util.SignUtils;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 绑定账户界面
 */
public class BindAccountActivity extends BaseRefreshActivity {
    /**
     * View references filled once in initViews; the password row and field stay in the layout but
     * are never shown.
     */
    private ImageView btn_read_rule;
    private EditText register_phone_et, register_code_et, register_psw_et;
    private Button register_btn;
    private TextView get_code_tv, time_code_tv;
    private LinearLayout get_code_rl;
    private View dashline;
    private RelativeLayout rl_password;
    /**
     * Launches the screen without extras; the user id comes from the saved session instead.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, BindAccountActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected View createActionBarView(Bundle savedInstanceState) {
        View actionBarView = mInflater.inflate(R.layout.base_actionbar_return, null);
        TextView tvTtitle = actionBarView.findViewById(R.id.tv_title);
        tvTtitle.setText("绑定账户");
        actionBarView.findViewById(R.id.iv_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        return actionBarView;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_register;
    }

    @Override
    protected void onViewInflated(View view, Bundle savedInstanceState) {
        super.onViewInflated(view, savedInstanceState);
        initViews(view);
    }

    private void initViews(View view) {
        sv_root.setFillViewport(true); // 启用 界面可上下滑动
        dashline = view.findViewById(R.id.dash_line);
        dashline.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        register_phone_et = view.findViewById(R.id.register_phone_et);
        register_code_et = view.findViewById(R.id.register_code_et);
        register_psw_et = view.findViewById(R.id.register_psw_et);
        register_btn = view.findViewById(R.id.register_btn);
        get_code_tv = view.findViewById(R.id.get_code_tv);
        get_code_rl = view.findViewById(R.id.get_code_rl);
        time_code_tv = view.findViewById(R.id.time_code_tv);
        btn_read_rule = view.findViewById(R.id.btn_read_rule);
        rl_password = view.findViewById(R.id.rl_password);

        rl_password.setVisibility(View.GONE);//密码隐藏
        // The agreement starts accepted, so filling the phone and code is enough to enable
        // confirm.
        btn_read_rule.setSelected(true);
        // The timer label stays hidden until a code has been sent successfully.
        time_code_tv.setVisibility(View.GONE);
        register_btn.setText("确定");

        register_btn.setOnClickListener(this);
        get_code_tv.setOnClickListener(this);
        btn_read_rule.setOnClickListener(this);
        view.findViewById(R.id.tv_read_rule2).setOnClickListener(this);

        // Both fields start empty, so this first call puts the button in its disabled,
        // selected-looking state.
        updateSubmitState();
        register_phone_et.addTextChangedListener(textWatcher);
        register_code_et.addTextChangedListener(textWatcher);
        // The password field also triggers a recheck, but its text is not part of the condition.
        register_psw_et.addTextChangedListener(textWatcher);

        // 监听软键盘的弹起与隐藏以此来控制整个大布局的上下滑动
        final View decorView = getWindow().getDecorView();
        // When the soft keyboard opens, the visible frame's bottom rises, and the scroll view is
        // resized to end there so its content can scroll above the keyboard. For example, a bottom
        // moving from 1920 to 1100 with the scroll view's top at 200 gives a height of 900.
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                Rect rect = new Rect();
                // 获取当前界面可视部分
                decorView.getWindowVisibleDisplayFrame(rect);
                // Setting layout params triggers another layout pass and another callback, so
                // acting only on a changed bottom prevents repeated relayouts.
                if (mLastHeight != rect.bottom) {
                    mLastHeight = rect.bottom;
                    ViewGroup.LayoutParams params = sv_root.getLayoutParams();
                    params.height = rect.bottom - sv_root.getTop();
                    // 重新布局SroollView
                    sv_root.setLayoutParams(params);
                }
            }
        });
    }

    /**
     * Starts at 0, so the first layout callback always sizes the scroll view.
     */
    private int mLastHeight;

    @Override
    protected void onDestroy() {
        // Drops any pending countdown tick, so no runnable touches the views after the screen is
        // gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Selected is used as the disabled look, so a valid form clears selection and makes the button
     * clickable. The boolean mirrors that result.
     */
    private boolean updateSubmitState() {
        if (!StringUtils.isBlank(register_phone_et.getText().toString()) &&
                !StringUtils.isBlank(register_code_et.getText().toString()) && btn_read_rule.isSelected()) {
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
     * Seconds left before another code may be requested; it is reset to 60 when the countdown
     * ends.
     */
    private int timeNum = 60;

    /**
     * Each tick posts the next one a second later. Clearing the queue first keeps only one chain
     * running if a code is requested again. The first tick shows 59, and the tick that reaches 0
     * restores the request link and resets the counter.
     */
    private void startCountdown() {
        mHandler.removeCallbacksAndMessages(null);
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
                    timeNum = 60;
                }
            }
        }, 1000);
    }

    /**
     * Bound to the main looper, so countdown ticks can update the views directly.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            updateSubmitState();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.register_btn:
                if (!PhoneUtils.isPhoneNumber(register_phone_et.getText()
                        .toString().trim())) {
                    showToast("手机号码输入有误，请重新输入");
                    return;
                }
                String phone = register_phone_et.getText().toString().trim();
                String code = register_code_et.getText().toString().trim();

                // The progress dialog is shown before the request, and the phone format has
                // already been checked above.
                DialogUtils.showProgress(mContext);
                //请求绑定接口的网络请求
                verifyCode(phone, code);
                break;
            case R.id.get_code_tv:
                if (!PhoneUtils.isPhoneNumber(register_phone_et.getText()
                        .toString().trim())) {
                    showToast("手机号码输入有误，请重新输入");
                    return;
                }
                String phones = register_phone_et.getText().toString().trim();
                sendVerifyCode(phones);
                break;
            case R.id.btn_read_rule:
                // Tapping flips the agreement state, and the button state is recomputed at once.
                if (btn_read_rule.isSelected()) {
                    btn_read_rule.setSelected(false);
                } else {
                    btn_read_rule.setSelected(true);
                }
                updateSubmitState();
                break;
            case R.id.tv_read_rule2:
                ShiYongXieYiActivity.start(mContext);
                break;
            default:
                break;
        }
    }

    @Override
    protected String[] getReceiverActions() {
        return new String[]{
                "update_info",
        };
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        if ("update_info".equals(action)) {
            finish();
        }
    }


    //获取验证的网络请求接口
    private void sendVerifyCode(String phoneNum) {
        // Type "3" marks this SMS flow and must match the check request. The authorcator value is
        // a SignUtils signature derived from the phone number and type.
        OkHttpUtils.post("https://i.reader.example/app/sms/sendSMS/add")
                .params("phoneNum",phoneNum)
                .params("type","3")
                .params("authorcator", SignUtils.sign(phoneNum + "3YOUR_SECRET_KEY", "YOUR_SECRET_KEY"))
                .execute(new JsonCallback<StatusCode>(StatusCode.class) {
                    @Override
                    public void onResponse(boolean isFromCache, StatusCode code, Request request, @Nullable Response response) {
                        // A null parse result shows nothing. Any code other than "0" shows the
                        // server's desc, or a generic message when desc is blank.
                        if (code != null) {
                            if ("0".equals(code.code)) {
                                showToast("验证码已发送，请注意查收!");
                                startCountdown();
                            } else {
                                if (StringUtils.isBlank(code.desc)) {
                                    showToast("账号输入有误，请重新输入!");
                                } else {
                                    showToast(code.desc);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * 验证的请求（点击确定进行请求绑定接口）
     * @param phoneNum 手机号
     * @param smsCode 验证码
     */
    private void verifyCode(String phoneNum, String smsCode) {
        // Sends the code with the same phone and type it was requested for, plus the saved user id
        // of the account being bound.
        OkHttpUtils.post("https://i.reader.example/app/sms/sendSMS/check")
                .params("phoneNum",phoneNum)
                .params("type","3")
                .params("smsCode",smsCode)
                .params("userId",getSavedUserId())
                .execute(new JsonCallback<StatusCode>(StatusCode.class) {
                    @Override
                    public void onBefore(BaseRequest request) {
                        super.onBefore(request);
                        showLoadingDialog();
                    }

                    @Override
                    public void onResponse(boolean isFromCache, StatusCode code, Request request, @Nullable Response response) {
                        if (code != null) {
                            // Code "0" only asks AccountManager to refresh the saved user's
                            // account; this screen closes later, when "update_info" arrives.
                            if (code.code.equals("0")) {
                                //验证成功
                                AccountManager.getInstance().refreshAccount(getSavedUserId());
                            } else {
                                //验证失败
                                dismissProgressDialogs();
                                showToast(code.desc);
                            }
                        }
                    }

                    @Override
                    public void onAfter(boolean isFromCache, @Nullable StatusCode statusCode, Call call, @Nullable Response response, @Nullable Exception e) {
                        // Runs after success, a rejected code or a failed request alike, so the
                        // loading dialog never stays open.
                        dismissProgressDialogs();
                    }
                });
    }
}
