/*
 * Lets the signed-in user change the password using three inputs: the old password, the new one
 * and a confirmation. One TextWatcher on all three fields enables the save action in the action
 * bar only while none of them is blank. On a save click, the trimmed new and confirmation values
 * must match before changePassword posts them. changePassword encrypts both passwords, signs them
 * with the user id, and closes the screen when the server reports success.
 */
package com.quavivex.android.ILYReader.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.base.BaseRefreshActivity;
import com.quavivex.android.ILYReader.base.FieldOption;
import com.quavivex.android.ILYReader.bean.StatusCode;
import com.quavivex.android.ILYReader.callback.JsonCallback;

import app.util.StringUtils;
import app.util.SignUtils;

import okhttp3.Request;
import okhttp3.Response;

/**
 * 描述:修改密码的界面
 */
public class ChangePasswordActivity extends BaseRefreshActivity {

    //改密码的view,输入的旧密码
    @FieldOption
    private EditText et_input_old;
    //输入密码
    @FieldOption
    private EditText et_input_new;
    //再次确认密码
    @FieldOption
    private EditText et_check_new;

    //保存
    private TextView tv_right;

    public static void start(Context context) {
        Intent accountIntent = new Intent(context, ChangePasswordActivity.class);
        context.startActivity(accountIntent);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_change_password;
    }

    @Override
    protected View createActionBarView(Bundle savedInstanceState) {

        View actionView = mInflater.inflate(R.layout.base_actionbar_all, null);

        TextView tvTitle = actionView.findViewById(R.id.tv_title);//标题
        tvTitle.setText("修改密码");

        TextView tv_left = actionView.findViewById(R.id.tv_left);//左侧的文本

        // Kept as a field so checkInputFilled can enable or disable it on every text change.
        tv_right = actionView.findViewById(R.id.tv_right);//右侧显示保存的文本
        tv_right.setText("保存");

        ImageView iv_return = actionView.findViewById(R.id.iv_return);//最左侧显示的一个返回按钮
        iv_return.setVisibility(View.VISIBLE);
        // Only the return icon is shown on the left; the left text is hidden.
        tv_left.setVisibility(View.GONE);


        iv_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        /**
         * 保存的按钮主要是判断新密码输入与确认密码时候一致的
         * 如果正确就进行下一步
         * 错误就提示
         */
        tv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both sides are trimmed, so values that differ only in surrounding spaces count
                // as equal; the old password takes no part in this check.
                if (et_input_new.getText().toString().trim().equals(et_check_new.getText().toString().trim())) {
                    changePassword();//修改密码的
                } else {
                    showToast("确认密码与新密码不一致，请重新输入");
                }
            }
        });
        // Starts disabled; checkInputFilled enables it once all three fields hold non-blank text.
        tv_right.setEnabled(false);

        return actionView;
    }

    @Override
    protected void onViewInflated(View view, Bundle savedInstanceState) {
        // addTextWatchers dereferences the three @FieldOption fields, so they must already be set
        // when this runs.
        super.onViewInflated(view, savedInstanceState);
        addTextWatchers();
    }

    /**
     * One watcher instance serves all three fields, because the check reads every field regardless
     * of which one changed.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            checkInputFilled();//检查填写完成
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private void addTextWatchers() {
        et_check_new.addTextChangedListener(textWatcher);
        et_input_new.addTextChangedListener(textWatcher);
        et_input_old.addTextChangedListener(textWatcher);
    }

    /**
     * 该方法用于判断输入控件有没有填写
     */
    private boolean checkInputFilled() {

        // Returns true when any field is blank, and on every call sets the save action's enabled
        // state to match.
        if (StringUtils.isBlank(et_check_new.getText().toString())
                || StringUtils.isBlank(et_input_new.getText().toString())
                || StringUtils.isBlank(et_input_old.getText().toString())) {
            tv_right.setEnabled(false);//有未填写的就不能保存
            return true;
        } else {
            tv_right.setEnabled(true);//让保存可以点击
            return false;
        }
    }


    private void changePassword() {

        // Values are trimmed here as in the match check, so the posted passwords exclude leading
        // and trailing spaces.
        final String oldPwd = et_input_old.getText().toString().trim();
        final String newPwd = et_input_new.getText().toString().trim();

        String addr = "https://api.reader.example/app/user/changePwd/" + getAccount().getUserId();
        // Both passwords are sent only in encrypted form; authorcator signs the saved user id, the
        // two encrypted values and a fixed suffix, while the path uses getAccount's user id.
        OkHttpUtils.post(addr)
                .headers("authorization", "default")
                .params("oldPwd", SignUtils.encrypt(oldPwd))
                .params("newPwd", SignUtils.encrypt(newPwd))
                .params("authorcator",
                        SignUtils.sign(getSavedUserId() + SignUtils.encrypt(oldPwd) + SignUtils.encrypt(newPwd) + "YOUR_SECRET_KEY",
                                "YOUR_SECRET_KEY"))
                .execute(new JsonCallback<StatusCode>(StatusCode.class) {
                    @Override
                    public void onResponse(boolean isFromCache, StatusCode statusCode, Request request, @Nullable Response response) {

                        // Code "0" counts as success, which shows a toast and closes the screen;
                        // any other code shows the server's desc when present, and a null response
                        // shows nothing and keeps the screen open.
                        if (statusCode != null && statusCode.code.equals("0")) {
                            showToast("修改成功");
                            finish();
                        } else if (statusCode != null && statusCode.desc != null) {
                            showToast(statusCode.desc);
                        }

                    }
                });
    }


}
