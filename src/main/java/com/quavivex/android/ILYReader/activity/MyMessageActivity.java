/*
 * Lists the messages kept in the local UserMessageDao store, all loaded at once when the view is
 * inflated, or shows empty state 3 when there are none. Tapping a message marks it read (state 1),
 * writes it back through the DAO, sends a "NEW_MESSAGE" broadcast and opens its content in
 * MessageDetailActivity. Nothing is fetched from the network, and load-more does nothing.
 */
package com.quavivex.android.ILYReader.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import adapter.BaseBookAdapter;

import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.base.BaseRecycleViewActivity;
import com.quavivex.android.ILYReader.bean.MyMessageBean;

import app.mall.MyMessageAdapter;

import bookmark.UserMessageDao;

import java.util.List;

/**
 * @功能：我的消息
 */

public class MyMessageActivity extends BaseRecycleViewActivity implements BaseBookAdapter.OnItemClickListener, BaseBookAdapter.OnLoadMoreListener {
    public static void start(Context context) {
        context.startActivity(new Intent(context, MyMessageActivity.class));
    }

    @Override
    protected View createActionBarView(Bundle savedInstanceState) {
        View rootView = mInflater.inflate(R.layout.base_actionbar_return, null);
        TextView textView = rootView.findViewById(R.id.tv_title);
        textView.setText("我的消息");

        ImageView backImageView = rootView.findViewById(R.id.iv_return);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyMessageActivity.this.finish();
            }
        });
        return rootView;
    }

    @Override
    protected BaseBookAdapter createAdapter() {
        mAdapter = new MyMessageAdapter();
        mAdapter.setOnLoadMoreListener((BaseBookAdapter.OnLoadMoreListener) this);
        mAdapter.openLoadMore(PAGE_SIZE, true);
        mAdapter.setOnItemClickListener((BaseBookAdapter.OnItemClickListener) this);
        return mAdapter;
    }

    /**
     * Left empty because loadMessages already adds every stored message in one step.
     */
    @Override
    public void onLoadMore() {

    }

    @Override
    public void onItemClick(View view, int position) {
        //设置为已读状态，并更新本地数据
        MyMessageBean message = (MyMessageBean) mAdapter.getItem(position);
        // The read flag is set on the adapter's own item before the DAO update, so the update
        // writes the new state.
        message.state = 1;
        UserMessageDao.getInstance(mContext).update(message);
        // Sent after the DAO update, so anything that reacts to it by reading the store sees this
        // message as read.
        sendNewMessageBroadcast(mContext);
        //消息详细
        MessageDetailActivity.launch(mContext, message.msgContent);
    }

    @Override
    protected void onViewInflated(View rootView, Bundle savedInstanceState) {
        loadMessages();
    }

    private void loadMessages() {
        // queryAll runs twice when messages exist: once to test for emptiness and once for the
        // list that is added.
        if (UserMessageDao.getInstance(this).queryAll().size() == 0) {
            setLoadState(3);
        } else {
            List<MyMessageBean> userMessages = UserMessageDao.getInstance(this).queryAll();
            mAdapter.addData(userMessages, false);
        }
    }

    public void sendNewMessageBroadcast(Context context) {
        Intent intent = new Intent();
        intent.setAction("NEW_MESSAGE");
        context.sendBroadcast(intent);
    }
}
