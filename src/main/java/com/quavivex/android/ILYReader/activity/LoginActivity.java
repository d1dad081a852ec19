/*
 * Phone-and-password login screen that also starts third-party login. A shared TextWatcher keeps
 * the login button clickable only while both fields hold non-blank text. Pressing login checks the
 * phone number, then login() posts the credentials with device and channel headers, and the
 * JsonCallback shows and dismisses a loading dialog around the request. A response with a userId
 * is saved through AccountManager, announced with "update_info" and "logined" broadcasts, and
 * closes the screen. The screen also closes on a "register" broadcast, which LoginByThirdActivity
 * sends after a successful third-party login.
 */
package com.quavivex.android.ILYReader.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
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
import android.widget.TextView;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.android.http.okhttp.okhttputils.request.BaseRequest;
import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.base.BaseRefreshActivity;
import com.quavivex.android.ILYReader.bean.Account;
import com.quavivex.android.ILYReader.callback.JsonCallback;

import user.AccountManager;

import app.util.AppConfig;
import app.util.DeviceUtils;
import app.util.PhoneUtils;
import app.util.SignUtils;
import app.util.StatusBarUtils;
import app.util.StringUtils;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 登录
 */
public class LoginActivity extends BaseRefreshActivity {

    /**
     * Static entry point; this screen reads no extras, so callers only need a Context.
     */
    public static void launch(Context context) {
        context.startActivity(new Intent(context, LoginActivity.class));
    }

    private EditText login_phone_et;
    private EditText login_psw_et;
    private TextView register_now_tv, forget_psw_tv;
    private Button login_btn;
    private NestedScrollView sv_root; // 整体
    private ImageView iv_weixin, iv_sina, iv_tengxun; // 微信、微博、腾讯登录

    @Override
    protected View createActionBarView(Bundle savedInstanceState) {
        // The returned view becomes this screen's action bar, and its back arrow does nothing but
        // finish the activity.
        View contentView = mInflater.inflate(R.layout.base_actionbar_return, null);
        ImageView iv_return = contentView.findViewById(R.id.iv_return);
        iv_return.setImageResource(R.drawable.btn_back_blue);
        iv_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginActivity.this.finish();
            }
        });
        return contentView;
    }

    @Override
    protected void onViewInflated(View contentView, Bundle savedInstanceState) {
        super.onViewInflated(contentView, savedInstanceState);
        // 修改状态栏颜色
        StatusBarUtils.setStatusBarColorWithAlpha(this, Color.parseColor("#F0F4F6"), 0);
        // The toolbar comes from the base class and is recoloured here to match the status bar
        // colour set just above.
        mToolbar.setBackgroundResource(R.color.bg_background);
        initViews(contentView);
    }

    private void initViews(View contentView) {
        sv_root = contentView.findViewById(R.id.sv_root);
        login_phone_et = contentView.findViewById(R.id.login_phone_et);
        login_psw_et = contentView.findViewById(R.id.login_psw_et);
        register_now_tv = contentView.findViewById(R.id.register_now_tv);
        forget_psw_tv = contentView.findViewById(R.id.forget_psw_tv);
        login_btn = contentView.findViewById(R.id.login_btn);

        // Register, forget-password and login clicks all go to this activity's onClick, which
        // dispatches on the view id.
        register_now_tv.setOnClickListener(this);
        forget_psw_tv.setOnClickListener(this);
        login_btn.setOnClickListener(this);
        // Both fields share one watcher, so an edit in either one re-evaluates the button state.
        login_phone_et.addTextChangedListener(textWatcher);
        login_psw_et.addTextChangedListener(textWatcher);

        // Each social icon is handled in onClick, which shows a loading dialog and launches
        // LoginByThirdActivity with that icon's platform key.
        contentView.findViewById(R.id.iv_weixin).setOnClickListener(this);
        contentView.findViewById(R.id.iv_sina).setOnClickListener(this);
        contentView.findViewById(R.id.iv_tengxun).setOnClickListener(this);

        // Evaluated once up front so the button starts unclickable while the fields are still
        // empty.
        updateSubmitState();

        final View decorView = getWindow().getDecorView();
        // A global layout pass also happens when the soft keyboard opens or closes and changes the
        // window's visible frame.
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                decorView.getWindowVisibleDisplayFrame(rect);

                // The scroll view is resized only when the visible bottom edge changes;
                // setLayoutParams triggers another layout pass, which then finds the same value
                // and stops.
                if (mLastHeight != rect.bottom) {
                    mLastHeight = rect.bottom;
                    ViewGroup.LayoutParams params = sv_root.getLayoutParams();
                    // Example: the keyboard opens, the visible bottom drops to 1100 and sv_root's
                    // top is 200, so the scroll view becomes 900 tall and its content can scroll
                    // clear of the keyboard.
                    params.height = rect.bottom - sv_root.getTop();
                    sv_root.setLayoutParams(params);
                }
            }
        });
    }

    /**
     * Last seen bottom of the visible frame. It starts at 0, so the first layout pass always sizes
     * sv_root.
     */
    private int mLastHeight;

    /**
     * 编辑框的监听
     */
    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Called on every character change in either field, so the button follows the current
            // contents.
            updateSubmitState();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.forget_psw_tv:
                ForgetPasswordActivity.start(mContext);
                break;
            case R.id.iv_weixin: // 微信登录
                // The loading dialog shown before leaving for third-party login is dismissed in
                // onResume when this screen comes back.
                showLoadingDialog();
                LoginByThirdActivity.launch(mContext, LoginByThirdActivity.PALTFORM_WEIXIN);
                break;
            case R.id.iv_sina: // 微博登录
                showLoadingDialog();
                LoginByThirdActivity.launch(mContext, LoginByThirdActivity.PALTFORM_SINA);
                break;
            case R.id.iv_tengxun: // 腾讯登录
                showLoadingDialog();
                LoginByThirdActivity.launch(mContext, LoginByThirdActivity.PALTFORM_QQ);
                break;
            case R.id.login_btn: // 登录
                // Only the trimmed phone number is validated here. The password only has to be
                // non-blank, which the button state already enforces.
                if (!PhoneUtils.isMobileNumber(login_phone_et.getText().toString().trim())) {
                    showToast("账号输入有误，请重新输入");
                    return;
                }
                login(login_phone_et.getText().toString().trim(), login_psw_et.getText().toString().trim());
                break;
            case R.id.register_now_tv: // 立即注册
                RegisterActivity.launch(mContext);
                break;
        }
    }

    /**
     * @return 判断提交按钮的变化
     */
    private boolean updateSubmitState() {
        // If either field is blank, the button is marked selected and made unclickable. Otherwise
        // it is unselected and clickable, and the method returns true.
        if (StringUtils.isBlank(login_phone_et.getText().toString()) || StringUtils.isBlank(login_psw_et.getText().toString())) {
            login_btn.setSelected(true);
            login_btn.setClickable(false);
            return false;
        }
        login_btn.setSelected(false);
        login_btn.setClickable(true);
        return true;

    }

    /**
     * 登录
     */
    private void login(String userName, String psw) {
        // The phone number and the encrypted password are sent twice, as request headers and again
        // as form params.
        OkHttpUtils.post("https://api.books.example/reader/login")
                .headers("userName", userName) // 手机号
                .headers("password", SignUtils.encrypt(psw)) // 密码
                .headers("source", "12")
                .headers("releaseChannel", AppConfig.releaseChannel)
                .headers("salesChannel", AppConfig.salesChannel)
                .headers("terminalType", DeviceUtils.getTerminalType())
                .headers("terminalBrand", DeviceUtils.getTerminalBrand())
                .headers("netWork", DeviceUtils.getNetworkType(mContext))
                .headers("mobileOperator", DeviceUtils.getMobileOperator(mContext))
                .headers("Location", "")
                .headers("version", AppConfig.versionName) // versionName
                .headers("deviceId", DeviceUtils.getDeviceId(mContext))
                .headers("authorization", "default")
                 .params("account", userName) // 手机号
                .params("password", SignUtils.encrypt(psw))
                .execute(new JsonCallback<Account>(Account.class) {
                    @Override
                    public void onBefore(BaseRequest request) {
                        super.onBefore(request);
                        // Runs before the request goes out, so the dialog is visible for the whole
                        // request.
                        showLoadingDialog();
                    }

                    @Override
                    public void onAfter(boolean isFromCache, @Nullable Account account, Call call, @Nullable Response response, @Nullable Exception e) {
                        // onAfter follows both success and error, so the loading dialog is
                        // dismissed whatever the outcome.
                        handleLoginAfter(isFromCache, account, call, response, e);
                    }

                    @Override
                    public void onResponse(boolean isFromCache, Account account, Request request, @Nullable Response response) {
                        handleLoginResult(isFromCache, account, request, response);
                    }

                    public void handleLoginAfter(boolean isFromCache, @Nullable Account account, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onAfter(isFromCache, account, call, response, e);
                        dismissProgressDialogs();
                    }

                    public void handleLoginResult(boolean isFromCache, Account account, Request request, @Nullable Response response) {
                        // Success is judged only by a non-null userId in the parsed Account.
                        if (account != null && account.getUserId() != null) { // 登录成功
                            // The account is saved before the broadcasts go out, so receivers that
                            // refresh user data read the new account.
                            AccountManager.getInstance().saveAccount(account);
                            // 刷新用户数据
                            Intent intent = new Intent();
                            intent.setAction("update_info");
                            sendBroadcast(intent);

                            Intent intent1 = new Intent();
                            intent1.setAction("logined");
                            sendBroadcast(intent1);
                            finish();
                        } else {
                            // When there is no account or no error text, the failure passes
                            // silently.
                            if (account != null && !StringUtils.isBlank(account.error)) {
                                showToast(account.error);
                            }
                        }
                    }
                });
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    protected String[] getReceiverActions() {
        // The only broadcast action this screen subscribes to through the base class.
        return new String[]{"register"};
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        super.onBroadcastReceived(action, intent);
        if ("register".equals(action)) {
            // A "register" broadcast comes from LoginByThirdActivity after a successful
            // third-party login, so this login screen is no longer needed.
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the dialog that was shown before LoginByThirdActivity started and is still up
        // when the user returns.
        dismissProgressDialogs();
    }
}
