/*
 * Runs the forgot-password screen, where the user enters a phone number, SMS code and new password
 * and submits them to reset the password. bindViews wires the three inputs to a TextWatcher that
 * re-runs updateSubmitState on every edit, so the submit button is enabled only once all fields
 * are filled. Tapping the code button validates the phone, disables itself and calls
 * sendVerifyCode; a success reply starts a one-second Handler countdown that re-enables it.
 * Submitting validates again, then posts to resetPassword, which closes the screen on status code
 * "0". onDestroy clears mHandler so pending countdown ticks stop.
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
import com.quavivex.android.ILYReader.bean.StatusCode;
import com.quavivex.android.ILYReader.callback.JsonCallback;

import app.util.DialogUtils;
import app.util.PhoneUtils;
import app.util.SignUtils;
import app.util.StringUtils;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 功能描述：忘记密码界面
 */

public class ForgetPasswordActivity extends BaseRefreshActivity{
    private Button register_btn; //注册按钮
    private TextView get_code_tv;
    private TextView time_code_tv;
    private EditText register_phone_et, register_code_et, register_psw_et;
    private View dashline;
    /**
     * Seconds left before a new code may be requested; startCountdown decrements it and resets it
     * to 60 when it reaches zero.
     */
    private int timeNum=60;
    /**
     * Bound to the main looper so countdown ticks can update views directly; onDestroy removes
     * every callback posted here.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Container of the get-code button, hidden while the countdown text is showing.
     */
    private LinearLayout get_code_rl;
    /**
     * Last seen bottom of the visible window frame; it starts at 0, so the first layout pass
     * always resizes the root view.
     */
    private int mLastHeight;

    /**
     * Launches this screen from any Context with no extras.
     */
    public static void start(Context context){
        Intent intent = new Intent(context, ForgetPasswordActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_forget_password;
    }

    @Override
    protected View createActionBarView(Bundle savedInstanceState) {
        View base_action_bar_view = mInflater.inflate(
                R.layout.base_actionbar_return, null);
        TextView tv_title = base_action_bar_view
                .findViewById(R.id.tv_title);
        tv_title.setText("忘记密码");
        ImageView iv_return = base_action_bar_view
                .findViewById(R.id.iv_return);
        iv_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        return base_action_bar_view;
    }

    @Override
    protected void onViewInflated(View view, Bundle savedInstanceState) {
        super.onViewInflated(view, savedInstanceState);
        bindViews(view);
    }

    /**
     * Looks up the views, attaches the click and text listeners, and sets up resizing of the
     * scroll root when the visible window area changes.
     */
    private void bindViews(View view) {
        dashline = view.findViewById(R.id.dash_line);
        dashline.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
        register_phone_et = view.findViewById(R.id.register_phone_et);
        register_code_et = view.findViewById(R.id.register_code_et);
        register_psw_et = view.findViewById(R.id.register_psw_et);
        register_btn = view.findViewById(R.id.register_btn);
        get_code_tv = view.findViewById(R.id.get_code_tv);
        time_code_tv = view.findViewById(R.id.time_code_tv);
        get_code_rl = view.findViewById(R.id.get_code_rl);
        // The countdown label starts hidden; only startCountdown shows it.
        time_code_tv.setVisibility(View.GONE);
        register_btn.setOnClickListener(this);
        get_code_tv.setOnClickListener(this);
        // Run once before the watchers are attached so the button starts disabled while every
        // field is empty.
        updateSubmitState();
        register_phone_et.addTextChangedListener(textWatcher);
        register_code_et.addTextChangedListener(textWatcher);
        register_psw_et.addTextChangedListener(textWatcher);
        final View decorView = getWindow().getDecorView();
        // Fires on every layout pass, for example when the soft keyboard opens or closes and the
        // visible frame shrinks or grows.
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                decorView.getWindowVisibleDisplayFrame(r);
                // Only a changed bottom edge triggers new layout params, which keeps repeated
                // layout passes from resizing again.
                if (mLastHeight != r.bottom) {
                    mLastHeight = r.bottom;
                    ViewGroup.LayoutParams params = sv_root.getLayoutParams();
                    // Height runs from the root's top to the visible bottom; e.g. bottom 1200 and
                    // top 200 give a height of 1000.
                    params.height = r.bottom - sv_root.getTop();
                    sv_root.setLayoutParams(params);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.get_code_tv:
                // The phone is checked before any request; an invalid number only shows a toast
                // and leaves the button clickable.
                if (!PhoneUtils.isPhoneValid(register_phone_et.getText().toString().trim())) {
                    showToast("账号输入有误，请重新输入!");
                    return;
                }
                // Disabled before the request so repeated taps cannot send several codes;
                // sendVerifyCode's callbacks decide when it becomes clickable again.
                get_code_tv.setClickable(false);
                sendVerifyCode(register_phone_et.getText().toString().trim());
                break;
            case R.id.register_btn:

                if (!PhoneUtils.isPhoneValid(register_phone_et.getText().toString().trim())) {
                    showToast("账号输入有误，请重新输入!");
                    return;
                }
                // psw holds the trimmed phone number and is passed as resetPassword's number
                // argument.
                String psw = register_phone_et.getText().toString().trim();
                String yzcode = register_code_et.getText().toString().trim();
                String pw = register_psw_et.getText().toString().trim();
                // The code field is not validated here; updateSubmitState already keeps the button
                // unclickable while it is blank.
                if (!PhoneUtils.isPasswordValid(pw)) {
                    showToast("密码必须是6-32位数字或字母");
                    return;
                }
                // A loading dialog is shown here, and onBefore in resetPassword shows another;
                // handleAfter dismisses progress dialogs when the request ends.
                DialogUtils.showLoading(mContext);
                resetPassword(psw, pw, yzcode);
                break;
        }
    }

    /**
     * Disables the button (selected state plus not clickable) when the phone or code is blank or
     * the password has fewer than 6 characters, and returns whether it is enabled.
     */
    private boolean updateSubmitState(){
        if(StringUtils.isBlank(register_phone_et.getText().toString()) ||
                StringUtils.isBlank(register_code_et.getText().toString())
                || register_psw_et.getText().length() < 6){
            // 设置按钮不可用
            register_btn.setSelected(true);
            register_btn.setClickable(false);
            return false;
        }else{
            register_btn.setSelected(false);
            register_btn.setClickable(true);
        }
        return true;
    }

    /**
     * Only onTextChanged does anything; each edit to any of the three fields re-evaluates the
     * submit button.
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
     * Posts the phone number with type "2", plus an authorcator built by SignUtils.encode over the
     * number, "2" and the app key, keyed with that same key.
     */
    private void sendVerifyCode(String number){
        OkHttpUtils.post("https://api.reader.example/app/sms/sendSMS/add")
                .params("phoneNum",number)
                .params("type","2")
                .params("authorcator", SignUtils.encode(number+"2"
                                + "YOUR_APP_SECRET", "YOUR_APP_SECRET")).execute(new
                JsonCallback<StatusCode>(StatusCode.class) {
                    @Override
                    public void onResponse(boolean isFromCache, StatusCode statusCode, Request request, @Nullable Response response) {
                        handleResult(isFromCache,statusCode,request,response);
                    }

                    public void handleResult(boolean isFromCache, StatusCode statusCode, Request request, @Nullable Response response) {
                        // A null status shows nothing; code "0" confirms and starts the countdown,
                        // otherwise the server's desc is shown, falling back to the
                        // invalid-account message when it is blank.
                        if (statusCode != null)
                            if("0".equals(statusCode.code)){
                                showToast("验证码已发送，请注意查收!");
                                startCountdown();
                            }else {
                                if(!StringUtils.isBlank(statusCode.desc)){
                                    showToast(statusCode.desc);
                                }else {
                                    showToast("账号输入有误，请重新输入!");
                                }
                        }
                    }

                    @Override
                    public void onAfter(boolean isFromCache, @Nullable StatusCode statusCode, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onAfter(isFromCache, statusCode, call, response, e);
                        // Any reply other than code "0", including a null one, makes the button
                        // clickable at once; on success it stays disabled until the countdown
                        // ends.
                        if (statusCode == null || !"0".equals(statusCode.code)) {
                            get_code_tv.setClickable(true);
                        }
                    }
                });
    }

    /**
     * Schedules one tick a second later; each tick posts the next, so the countdown is a chain of
     * delayed runnables on mHandler.
     */
    private void startCountdown() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Decrement before display, so the first tick shows 59 and the sixtieth tick
                // reaches 0 about 60 seconds after the send.
                timeNum--;
                time_code_tv.setText(timeNum+"秒后重新发送");
                // While time remains, the label replaces the button container; at zero they swap
                // back, the button is re-enabled and timeNum returns to 60 for the next send.
                if(timeNum > 0){
                    time_code_tv.setVisibility(View.VISIBLE);
                    get_code_rl.setVisibility(View.GONE);
                    startCountdown();
                }else {
                    time_code_tv.setVisibility(View.GONE);
                    get_code_rl.setVisibility(View.VISIBLE);
                    get_code_tv.setClickable(true);
                    timeNum = 60;
                }
            }
        },1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending countdown runnables so no tick touches views after the activity is
        // destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Posts the phone, type "2", the SMS code and the encoded password; authorcator signs the
     * number, "2", code and encoded password together with the app key.
     */
    private void resetPassword(String number, String password,String code){
        OkHttpUtils.post("https://api.reader.example/app/user/findPwd")
                .params("phoneNum",number)
                .params("type","2")
                .params("smsCode",code)
                .params("newPwd",SignUtils.encode(password))
                .params("authorcator", SignUtils.encode(number+"2"
                                +code+ SignUtils.encode(password)
                                + "YOUR_APP_SECRET", "YOUR_APP_SECRET")).execute(new
                JsonCallback<StatusCode>(StatusCode.class) {
                    @Override
                    public void onResponse(boolean isFromCache, StatusCode statusCode, Request request, @Nullable Response response) {
                        handleResult(isFromCache,statusCode,request,response);
                    }

                    @Override
                    public void onBefore(BaseRequest request) {
                        super.onBefore(request);
                        showLoadingDialog();
                    }

                    public void handleResult(boolean isFromCache, StatusCode statusCode, Request request, @Nullable Response response) {
                        // Code "0" shows success and finishes the screen; any other code shows the
                        // server's desc, and a null status or null code shows "修改失败".
                        if (statusCode != null && statusCode.code != null)
                            if(statusCode.code.equals("0")){
                                showToast("修改成功");
                                finish();
                            }else {
                                showToast(statusCode.desc);
                            }
                        else
                            showToast("修改失败");
                    }

                    @Override
                    public void onAfter(boolean isFromCache, @Nullable StatusCode statusCode, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onAfter(isFromCache, statusCode, call, response, e);
                        handleAfter(isFromCache,statusCode,call,response,e);
                    }

                    // Dismisses the progress dialogs once the request is over, whatever its
                    // outcome.
                    public void handleAfter(boolean isFromCache, @Nullable StatusCode statusCode, Call call, @Nullable Response response, @Nullable Exception e) {
                        dismissProgressDialogs();
                    }
                });
    }
}
