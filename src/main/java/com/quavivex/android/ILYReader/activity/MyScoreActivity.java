/*
 * Shows the account's score followed by the 书券 label, read once when the view is inflated.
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

/**
 * 功能：我的书券界面
 */

public class MyScoreActivity extends BaseRefreshActivity {
    @FieldOption
    private TextView tv_score;

    public static void start(Context context) {
        context.startActivity(new Intent(context, MyScoreActivity.class));
    }

    @Override
    protected View createActionBarView(Bundle savedInstanceState) {
        View rootView = mInflater.inflate(R.layout.base_actionbar_all, null);
        // The return arrow closes the screen through its own listener, since this activity defines
        // no onClick.
        rootView.findViewById(R.id.iv_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) rootView.findViewById(R.id.tv_title)).setText("我的书券");
        return rootView;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.content_my_score;
    }

    @Override
    protected void onViewInflated(View rootView, Bundle savedInstanceState) {
        // The score is read only here, so it is not refreshed while the screen stays open.
        tv_score.setText(String.valueOf(getAccount().getScore()) + "书券");
    }
}
