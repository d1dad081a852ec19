/*
 * Displays the signed-in account's profile (id, nickname, sex and avatar) and routes taps on the
 * profile rows to the screens that edit them. Values are read from getAccount() when the view is
 * inflated and again whenever an "update_info" broadcast arrives, so the edit screens can trigger
 * a refresh by sending that action. View fields carry @FieldOption, and the clickable ones are the
 * rows whose ids onClick switches on. The layout comes from getContentLayoutId.
 */
package com.quavivex.android.ILYReader.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.image.imageloader.ImageLoader;
import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.base.BaseRefreshActivity;
import com.quavivex.android.ILYReader.base.FieldOption;

public class UserInfoActivity extends BaseRefreshActivity {
    @FieldOption(clickable = true)
    private RelativeLayout rl_user_account;
    @FieldOption(clickable = true)
    private RelativeLayout rl_user_change_psw;
    @FieldOption(clickable = true)
    private RelativeLayout rl_user_sex;
    @FieldOption(clickable = true)
    private RelativeLayout rl_user_head;
    @FieldOption(clickable = true)
    private RelativeLayout rl_user_nick;
    @FieldOption
    private TextView tv_user_account;
    @FieldOption
    private TextView tv_user_sex,tv_user_nick;
    @FieldOption
    private ImageView iv_userHead;

    public static void start(Context context) {
        context.startActivity(new Intent(context, UserInfoActivity.class));
    }

    @Override
    protected View createActionBarView(Bundle savedInstanceState) {
        View actionbarView = mInflater.inflate(R.layout.base_actionbar_return, null);
        TextView title = actionbarView.findViewById(R.id.tv_title);
        title.setText("个人资料");
        ImageView iv_return = actionbarView.findViewById(R.id.iv_return);
        iv_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        return actionbarView;
    }

    @Override
    protected void onViewInflated(View view, Bundle savedInstanceState) {
        super.onViewInflated(view, savedInstanceState);
        showAccountInfo();
    }

    private void showAccountInfo() {
        // Each line reads getAccount() again rather than caching it, so every refresh shows the
        // current account.
        tv_user_account.setText(getAccount().getUserId());
        tv_user_nick.setText(getAccount().getNickname());
        // Sex code 0 shows "secret", 1 "male" and 2 "female"; any other code leaves the previous
        // text in place.
        if(getAccount().getSex() == 0){
            tv_user_sex.setText("保密");
        }else if(getAccount().getSex() == 1){
            tv_user_sex.setText("男");
        }else if(getAccount().getSex() == 2){
            tv_user_sex.setText("女");
        }
        // A null photo URL skips loading, so the view keeps whatever image it already had.
        if(getAccount().getPhotoUrl() != null){
            ImageLoader.getInstance().displayHeadImage(mContext,getAccount().getPhotoUrl(),iv_userHead);
        }

    }

    @Override
    public void onClick(View v) {
        // Nickname and sex share EditUserInfoActivity, told apart by the mode string; any other
        // id, the account row included, falls to default and does nothing.
        switch (v.getId()){
            case R.id.rl_user_change_psw:
                ChangePasswordActivity.start(mContext);
                break;
            case R.id.rl_user_nick:
                EditUserInfoActivity.start(mContext,"EDIT_NICK");
                break;
            case R.id.rl_user_sex:
                EditUserInfoActivity.start(mContext,"EDIT_SEX");
                break;
            case R.id.rl_user_head:
                PhotoDetailActivity.launch(mContext);
                break;
            default:
                break;

        }
    }


    @Override
    protected String[] getReceiverActions() {
        // The only action this screen listens for; onBroadcastReceived compares against the same
        // literal.
        return new String[] {"update_info"};
    }

    @Override
        protected void onBroadcastReceived ( String action, Intent intent){
        super.onBroadcastReceived(action, intent);
        // The super call runs first, then an "update_info" action re-reads the account into every
        // field.
        if("update_info".equals(action)){
            showAccountInfo();
        }
    }

    @Override
        protected int getContentLayoutId () {
        return R.layout.activity_user_info;
    }

}
