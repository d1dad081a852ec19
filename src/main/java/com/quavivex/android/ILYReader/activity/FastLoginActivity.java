/*
 * Phone-number login screen: the user requests an SMS code, enters it, and is signed in, with
 * shortcuts to third-party, visitor and password login. initViews wires every click to onClick and
 * both text fields to one watcher that toggles the login button. sendVerifyCode starts a 60-second
 * countdown on the main-thread handler when the server accepts the phone. login saves the returned
 * account and sends a "logined" broadcast. This activity also listens for that broadcast, along
 * with "update_info", which closes the page.
 */
package com.quavivex.android.ILYReader.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.widget.NestedScrollView;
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
import com.quavivex.android.ILYReader.bean.StatusCode;
import com.quavivex.android.ILYReader.callback.JsonCallback;

import user.AccountManager;

import app.util.StringUtils;
import app.util.PhoneUtils;
import app.util.DialogUtils;
import app.util.AppConfig;
import app.util.SignUtils;
import app.util.PreferenceUtils;
import app.util.StatusBarUtils;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

//快速登陆页
public class FastLoginActivity extends BaseRefreshActivity {
    /**
     * Launches the screen with a plain intent and no extras; nothing else is needed to start it.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, FastLoginActivity.class));
    }

    private EditText login_phone_et;
    private EditText register_code_et;
    private TextView get_code_tv;
    private Button login_btn;
    /**
     * get_code_rl and time_code_tv are shown one at a time: the countdown hides the request-code
     * row and shows the remaining seconds until it reaches zero.
     */
    private LinearLayout get_code_rl;
    private TextView time_code_tv;


    private ImageView iv_sina;
    private ImageView iv_tengxun;
    private ImageView iv_weixin;


    /**
     * Its height is rewritten by the global layout listener in initViews rather than left to the
     * layout file.
     */
    private NestedScrollView sv_root;

    @Override
    protected View createActionBarView(Bundle savedInstanceState) {
        // The return arrow only finishes the activity, so back navigation leaves no login state
        // behind.
        View view = mInflater.inflate(R.layout.base_actionbar_return, null);
        ImageView iv_return = view.findViewById(R.id.iv_return);
        iv_return.setImageResource(R.drawable.btn_back);
        iv_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        return view;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_fast_login;
    }

    @Override
    protected void onViewInflated(View contentView, Bundle savedInstanceState) {
        super.onViewInflated(contentView, savedInstanceState);
        // Tints the status bar to the same light color used behind the toolbar on the next line,
        // so the top of the screen reads as one band.
        StatusBarUtils.setStatusBarColorWithAlpha(this, Color.parseColor("#F0F4F6"), 0);
        mToolbar.setBackgroundResource(R.color.bg_background);
        initViews(contentView);
    }


    /**
     * Binds the views, sends all clickable children to this activity's onClick, and registers the
     * keyboard-aware resize; it must run after the content view is inflated, which onViewInflated
     * guarantees.
     */
    private void initViews(View contentView) {
        this.sv_root = contentView.findViewById(R.id.sv_root);
        this.login_phone_et = contentView.findViewById(R.id.login_phone_et);
        this.register_code_et = contentView.findViewById(R.id.register_code_et);
        this.get_code_tv = contentView.findViewById(R.id.get_code_tv);
        this.get_code_rl = contentView.findViewById(R.id.get_code_rl);
        this.time_code_tv = contentView.findViewById(R.id.time_code_tv);
        this.login_btn = contentView.findViewById(R.id.login_btn);

        // The phone and code fields share one watcher, so editing either one re-evaluates whether
        // login is allowed.
        this.get_code_tv.setOnClickListener(this);
        this.register_code_et.addTextChangedListener(textWatcher);
        this.login_btn.setOnClickListener(this);

        this.login_phone_et.addTextChangedListener(textWatcher);

        contentView.findViewById(R.id.iv_weixin).setOnClickListener(this);
        contentView.findViewById(R.id.iv_sina).setOnClickListener(this);
        contentView.findViewById(R.id.iv_tengxun).setOnClickListener(this);
        contentView.findViewById(R.id.tv_read_rule2).setOnClickListener(this);
        contentView.findViewById(R.id.tv_password_login).setOnClickListener(this);
        contentView.findViewById(R.id.tv_visitor_login).setOnClickListener(this);

        // Runs once up front because the watcher only fires on edits; with both fields empty the
        // button starts unclickable.
        updateSubmitState();

        // resize the scroll view to the visible area when the soft keyboard shows or hides
        final View decorView = getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        decorView.getWindowVisibleDisplayFrame(r);
                        // r.bottom is the lowest visible pixel of the window, which moves up when
                        // the soft keyboard covers the lower part of the screen.
                        int height = r.bottom;
                        // setLayoutParams requests another layout pass that fires this listener
                        // again; comparing with the last height stops that from repeating once the
                        // height is stable.
                        if (mLastHeight != height) {
                            mLastHeight = height;
                            ViewGroup.LayoutParams layoutParams = sv_root.getLayoutParams();
                            // Example: visible bottom 1920 and scroll view top 200 give height
                            // 1720; if the keyboard raises the bottom to 1120, the height becomes
                            // 920, so the fields can still be scrolled into view.
                            layoutParams.height = height - sv_root.getTop();
                            sv_root.setLayoutParams(layoutParams);
                        }
                    }
                });
    }

    /**
     * Starts at 0, so the first layout callback always applies a height.
     */
    private int mLastHeight;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.get_code_tv: {
                // The trimmed phone number must pass PhoneUtils.isMobile before any request is
                // made; on failure only a toast is shown.
                if (!PhoneUtils.isMobile(login_phone_et.getText().toString()
                        .trim())) {
                    showToast("手机号码输入有误，请重新输入");
                    return;
                }
                DialogUtils.prepare(mContext);
                sendVerifyCode(login_phone_et.getText().toString()
                        .trim());
            }
            break;
            case R.id.login_btn: {
                if (!PhoneUtils.isMobile(login_phone_et.getText().toString()
                        .trim())) {
                    showToast("账号输入有误，请重新输入");
                    return;
                }
                String phone = login_phone_et.getText().toString()
                        .trim();
                String code = register_code_et.getText().toString()
                        .trim();
                // The trimmed code is sent as typed; updateSubmitState has already kept the button
                // unclickable while either field is blank.
                DialogUtils.prepare(mContext);
                login(phone, code);
            }
            break;


            // Each third-party option shows a loading dialog and hands off to LoginByThirdActivity
            // with a platform key; onResume dismisses the dialog when the user comes back.
            case R.id.iv_sina: {
                showLoadingDialog();
                LoginByThirdActivity.launch(mContext, "sina");
            }
            break;
            case R.id.iv_weixin: {
                showLoadingDialog();
                LoginByThirdActivity.launch(mContext, "weixin");
            }
            break;
            case R.id.iv_tengxun: {
                showLoadingDialog();
                LoginByThirdActivity.launch(mContext, "qq");
            }
            break;

            case R.id.tv_visitor_login: {
                showLoadingDialog();
                LoginByThirdActivity.launch(mContext, LoginByThirdActivity.PALTFORM_VISITOR);
            }
            break;
            // Password login opens another screen without a loading dialog, so nothing has to be
            // dismissed on return.
            case R.id.tv_password_login: {
                LoginActivity.launch(mContext);
            }
            break;
            case R.id.tv_read_rule2: {
                ShiYongXieYiActivity.start(mContext);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Only onTextChanged does work: each keystroke in either field reruns updateSubmitState.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            updateSubmitState();
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Login is allowed only when both fields are non-blank; the button is then clickable and not
     * selected, otherwise it is unclickable and marked selected. The return value reports which
     * case applied.
     */
    private boolean updateSubmitState() {
        if (!StringUtils.isBlank(login_phone_et.getText().toString())
                && !StringUtils.isBlank(register_code_et.getText()
                .toString())) {
            login_btn.setSelected(false);
            login_btn.setClickable(true);

            return true;
        } else {
            login_btn.setSelected(true);
            login_btn.setClickable(false);
            return false;
        }
    }

    /**
     * Requests an SMS code for the phone; the request carries type "4" and a signature built from
     * the phone followed by that type.
     */
    private void sendVerifyCode(String phone) {
        String type = "4";
        String sign = SignUtils.sign(phone + type + "YOUR_SECRET_KEY", "YOUR_SECRET_KEY");

        OkHttpUtils
                .post("https://api.reader.example/app/sms/sendSMS/add")
                .params("phoneNum", phone)
                .params("type", type)
                .params("authorcator", sign)
                .execute(new JsonCallback<StatusCode>(StatusCode.class) {
                    @Override
                    public void onResponse(boolean isFromCache, StatusCode statusCode, Request request, @Nullable Response response) {
                        handleSmsResponse(isFromCache, statusCode, request, response);
                    }

                    private void handleSmsResponse(boolean isFromCache, StatusCode statusCode, Request request, @Nullable Response response) {
                        // A null parsed result shows nothing. Code "0" means the SMS was sent and
                        // starts the countdown; any other code shows the server's desc, or a
                        // generic message when desc is blank.
                        if (statusCode != null) {
                            if ("0".equals(statusCode.code)) {
                                showToast("验证码已发送，请注意查收!");
                                startCountDown();
                            } else {
                                if (StringUtils.isBlank(statusCode.desc)) {
                                    showToast("账号输入有误，请重新输入!");
                                } else {
                                    showToast(statusCode.desc);
                                }
                            }

                        }
                    }
                });
    }

    /**
     * Seconds left before another code may be requested; it is reset to 60 when the countdown
     * ends.
     */
    private int timeNum = 60;
    /**
     * Bound to the main looper, so the delayed ticks can update views directly.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Schedules one tick per second, each tick rescheduling the next, and clears pending messages
     * first so at most one chain of ticks is pending.
     */
    private void startCountDown() {
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Example: the first tick, one second after sending, turns 60 into 59 and shows 59
                // seconds; the tick that reaches 0 hides the counter, shows the request row again
                // and stops rescheduling.
                timeNum--;
                time_code_tv.setText(timeNum + "秒后重新发送");
                if (timeNum > 0) {
                    time_code_tv.setVisibility(View.VISIBLE);
                    get_code_rl.setVisibility(View.GONE);
                    startCountDown();
                } else {
                    time_code_tv.setVisibility(View.GONE);
                    get_code_rl.setVisibility(View.VISIBLE);
                    timeNum = 60;
                }
            }
        }, 1000);
    }


    /**
     * Checks the SMS code with the server; on success the response data becomes the stored
     * account. The loading dialog is shown in onBefore and dismissed in onAfter.
     */
    private void login(String phone, String smsCode) {
        String type = "4";
        // The userId parameter is filled from the currently saved user id, and the client version
        // and both channel values are sent along with it.
        String sign = getSavedUserId();
        String version = AppConfig.clientVersion;
        OkHttpUtils
                .post("https://api.reader.example/app/sms/sendSMS/check")
                .params("phoneNum", phone)
                .params("type", type)
                .params("smsCode", smsCode)
                .params("userId", sign)
                .params("version", version)
                .params("releaseChannel", AppConfig.releaseChannel)
                .params("salesChannel", AppConfig.salesChannel)
                .execute(new JsonCallback<StatusCode>(StatusCode.class) {
                    @Override
                    public void onBefore(BaseRequest request) {
                        super.onBefore(request);
                        showLoadingDialog();
                    }

                    @Override
                    public void onResponse(boolean isFromCache, StatusCode statusCode, Request request, @Nullable Response response) {
                        handleLoginResponse(isFromCache, statusCode, request, response);
                    }

                    @Override
                    public void onAfter(boolean isFromCache, @Nullable StatusCode statusCode, Call call, @Nullable Response response, @Nullable Exception e) {
                        handleLoginAfter(isFromCache, statusCode, call, response, e);
                    }

                    private void handleLoginResponse(boolean isFromCache, StatusCode statusCode, Request request, @Nullable Response response) {
                        if (statusCode != null) {
                            if ("0".equals(statusCode.code)) {
                                // The old account is cleared before the new data is saved, then
                                // listeners are told through AccountManager and through the
                                // "logined" broadcast that this activity also receives.
                                AccountManager.getInstance().clearAccount();
                                AccountManager.getInstance().saveAccount(statusCode.data);
                                AccountManager.broadcastAccountUpdate(statusCode.data, 1);
                                // No "success" extra is set, so this activity's own receiver reads
                                // the default 1 and treats this as success.
                                Intent intent = new Intent();
                                intent.setAction("logined");
                                sendBroadcast(intent);
                                // Drops the stored HAS_DEFAULT_BOOK flag after a successful login.
                                PreferenceUtils.removePreference(FastLoginActivity.this, "HAS_DEFAULT_BOOK");
                            } else {
                                if (StringUtils.isBlank(statusCode.desc)) {
                                    showToast("账号输入有误，请重新输入!");
                                } else {
                                    showToast(statusCode.desc);
                                }
                            }

                        }
                    }

                    // onAfter also receives an exception parameter, and here it only dismisses the
                    // dialog that onBefore showed.
                    private void handleLoginAfter(boolean isFromCache, @Nullable StatusCode statusCode, Call call, @Nullable Response response, @Nullable Exception e) {
                        dismissProgressDialogs();
                    }
                });
    }

    @Override
    protected String[] getReceiverActions() {
        // These actions are the only ones passed to onBroadcastReceived here.
        return new String[]{"update_info", "logined"};
    }

    @Override
    protected void onBroadcastReceived(String action, Intent data) {
        super.onBroadcastReceived(action, data);
        if ("update_info".equals(action)) {
            // Any "update_info" broadcast closes this screen.
            finish();
        } else if ("logined".equals(action)) {
            // A missing "success" extra counts as 1, so only an explicit 0 is treated as a failed
            // login.
            int type = data.getIntExtra("success", 1);
            if (type == 0) {
                dismissProgressDialogs();
                showToast("登录失败");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears loading dialogs left open by a third-party launch when the user returns to this
        // screen.
        dismissProgressDialogs();
    }

    @Override
    protected void onDestroy() {
        // Drops pending countdown ticks so none runs against this activity's views after it is
        // destroyed.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
