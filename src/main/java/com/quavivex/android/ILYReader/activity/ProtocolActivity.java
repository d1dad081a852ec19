/*
 * Shows one of two fixed texts, the user_protocol or the user_private string resource, chosen by
 * an int extra. launch stores the type and prepareBundle reads it. Both createActionBarView and
 * onViewInflated branch on it, for the title and the body.
 */
package com.quavivex.android.ILYReader.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.base.BaseRefreshActivity;

public class ProtocolActivity extends BaseRefreshActivity{

    public static final int TYPE_PROTOCOL = 0;
    public static final int TYPE_PRIVATE = 1;
    private int type;

    public static void launch(Context context, int type){
        Intent intent = new Intent(context, ProtocolActivity.class);
        intent.putExtra("extra_name_type", type);
        context.startActivity(intent);
    }
    @Override
    protected void prepareBundle(Bundle savedInstanceState) {
        super.prepareBundle(savedInstanceState);
        // A missing extra gives 0, which is TYPE_PROTOCOL; the title and body code below read this
        // field, so it has to be set before they run.
        type = getIntent().getIntExtra("extra_name_type", 0);
    }

    @Override
    protected View createActionBarView(Bundle savedInstanceState) {
        View v = mInflater.inflate(R.layout.base_actionbar_all, null);
        v.findViewById(R.id.iv_return).setOnClickListener(this);
        // Only TYPE_PROTOCOL takes the first branch; any other value, not just TYPE_PRIVATE, gets
        // the second title and, below, the second body.
        if(type == TYPE_PROTOCOL) {
            ((TextView) v.findViewById(R.id.tv_title)).setText("用户协议");
        }else{
            ((TextView) v.findViewById(R.id.tv_title)).setText("隐私政策");
        }
        return v;
    }

    @Override
    protected void onViewInflated(View contentView, Bundle savedInstanceState) {
        super.onViewInflated(contentView, savedInstanceState);
        if(type == TYPE_PROTOCOL) {
            ((TextView) contentView.findViewById(R.id.tv_content)).setText(R.string.user_protocol);
        }else{
            ((TextView) contentView.findViewById(R.id.tv_content)).setText(R.string.user_private);
        }
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_protocol;
    }
}
