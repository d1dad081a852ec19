/*
 * Shows the text of one message. launch puts the text into the MESSAGE_CONTENT extra, and
 * onViewInflated copies it into tv_message_content, a field marked @FieldOption that this class
 * never assigns itself. The back arrow finishes the screen.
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
 * 消息详情
 */
public class MessageDetailActivity extends BaseRefreshActivity {
    /**
     * Extra key shared by launch and onViewInflated.
     */
    private static final String MESSAGE_CONTENT = "MESSAGE_CONTENT";

    public static void launch(Context context, String content) {
        Intent intent = new Intent(context,MessageDetailActivity.class);
        intent.putExtra(MESSAGE_CONTENT, content);
        context.startActivity(intent);
    }

    @FieldOption
    private TextView tv_message_content;

    @Override
    protected View createActionBarView(Bundle savedInstanceState) {
        View contentView = mInflater.inflate(R.layout.base_actionbar_all, null);
        contentView.findViewById(R.id.iv_return).setOnClickListener(this);
        ((TextView) contentView.findViewById(R.id.tv_title)).setText("消息详情");
        // setOnClickListener replaces the activity listener set above, so the arrow only finishes
        // this screen.
        contentView.findViewById(R.id.iv_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageDetailActivity.this.finish();
            }
        });
        return contentView;
    }

    @Override
    protected void onViewInflated(View contentView, Bundle savedInstanceState) {
        super.onViewInflated(contentView, savedInstanceState);
        // If the activity is started without this extra, the value is null and the TextView shows
        // no text.
        String content = getIntent().getStringExtra(MESSAGE_CONTENT);
        tv_message_content.setText(content);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_message_detail;
    }
}
