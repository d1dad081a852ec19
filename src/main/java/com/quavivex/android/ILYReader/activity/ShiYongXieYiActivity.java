/*
 * Shows the usage-terms text from a string resource, with HTML markup in that resource rendered as
 * styled text. A titled action bar provides a return arrow that closes the screen.
 */
package com.quavivex.android.ILYReader.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.base.BaseRefreshActivity;
import com.quavivex.android.ILYReader.base.FieldOption;

public class ShiYongXieYiActivity extends BaseRefreshActivity {

    @FieldOption
    private TextView tv_content;

    public static void start(Context from) {
        Intent starter = new Intent(from, ShiYongXieYiActivity.class);
        from.startActivity(starter);

    }

    @Override
    protected View createActionBarView(Bundle savedInstanceState) {
        View actionBarView = mInflater.inflate(R.layout.base_actionbar_all, null);
        actionBarView.findViewById(R.id.iv_return).setOnClickListener(this);
        TextView textView = actionBarView.findViewById(R.id.tv_title);
        textView.setText("使用协议");
        // This is the same return view as above, and this listener replaces the earlier one, so a
        // tap finishes the activity.
        ImageView ivChangeSwitch = actionBarView.findViewById(R.id.iv_return);
        ivChangeSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        return actionBarView;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_shi_yongx_xie_yi;
    }

    @Override
    protected void onViewInflated(View view, Bundle savedInstanceState) {
        super.onViewInflated(view, savedInstanceState);
        String s = getResources().getString(R.string.text_shiyongxieyi);
        // The single-argument fromHtml turns the HTML tags in the resource into text spans, so the
        // terms keep their formatting.
        Spanned spanned = Html.fromHtml(s);
        tv_content.setText(spanned);
    }

}
