/*
 * Shows the About screen: an action bar with a back arrow that finishes the activity, and
 * activity_about content whose version label is filled in after BaseActivity has inflated and
 * injected the views.
 */
package com.quavivex.android.ILYReader.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.base.BaseRefreshActivity;
import com.quavivex.android.ILYReader.base.FieldOption;

import app.util.AppConfig;

/**
 * 关于我们：应用名与版本
 */
public class AboutActivity extends BaseRefreshActivity {

    /**
     * BaseActivity.injectFields finds this by the view id named tv_version and assigns it before
     * onViewInflated runs; without a matching id it stays null.
     */
    @FieldOption
    private TextView tv_version;

    public static void start(Context context) {
        context.startActivity(new Intent(context, AboutActivity.class));
    }

    @Override
    protected View createActionBarView(Bundle savedInstanceState) {
        // A null parent works because BaseActivity adds this view to the toolbar with its own
        // MATCH_PARENT layout params.
        View actionbarView = mInflater.inflate(R.layout.base_actionbar_return, null);
        ((TextView) actionbarView.findViewById(R.id.tv_title)).setText("关于我们");
        actionbarView.findViewById(R.id.iv_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        return actionbarView;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_about;
    }

    @Override
    protected void onViewInflated(View contentView, Bundle savedInstanceState) {
        super.onViewInflated(contentView, savedInstanceState);
        // versionName is substituted into the about_version format string.
        tv_version.setText(getString(R.string.about_version, AppConfig.versionName));
    }
}
