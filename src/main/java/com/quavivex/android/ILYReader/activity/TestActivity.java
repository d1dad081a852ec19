/*
 * Lists stored user messages in a paged list screen titled "My messages", reading every row from
 * UserMessageDao when the view is inflated. When the DAO holds no rows, the empty page is shown
 * instead. The back icon shows a toast with the adapter's item count rather than closing the
 * screen. A separate helper sends a "NEW_MESSAGE" broadcast through a caller-supplied context.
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

import java.util.ArrayList;
import java.util.List;

public class TestActivity extends BaseRecycleViewActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, TestActivity.class));
    }

    @Override
    protected BaseBookAdapter createAdapter() {
        mAdapter = new MyMessageAdapter();

        return mAdapter;
    }

    @Override
    protected View createActionBarView(Bundle savedInstanceState) {
        View actionbarView = mInflater.inflate(R.layout.base_actionbar_return, null);
        TextView tvTitle = actionbarView.findViewById(R.id.tv_title);
        tvTitle.setText("我的消息");
        ImageView ivReturn = actionbarView.findViewById(R.id.iv_return);
        ivReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports mAdapter.getItemCount(), which may include any non-data rows the adapter
                // adds.
                showToast("count =" + mAdapter.getItemCount());
            }
        });
        return actionbarView;
    }

    @Override
    protected void onViewInflated(View view, Bundle savedInstanceState) {
        super.onViewInflated(view, savedInstanceState);
        loadMessages();
    }

    /**
     * Builds three MyMessageBean objects and appends the list to the adapter with the same false
     * flag that loadMessages uses.
     */
    private void fillTestData() {
        List<MyMessageBean> list = new ArrayList<>();
        MyMessageBean bean = new MyMessageBean();
        bean.createTime = "2016-09-18";
        bean.msgContent = "那日洛杉矶市代理商";
        bean.msgTitle = "djlsl";
        MyMessageBean bean1 = new MyMessageBean();
        bean.createTime = "2016-09-18";
        bean.msgContent = "那日洛杉矶市代理商3";
        bean.msgTitle = "djlsl3";
        MyMessageBean bean2 = new MyMessageBean();
        bean.createTime = "2016-09-18";
        bean.msgContent = "那日洛杉矶市代理商2";
        bean.msgTitle = "djlsl2";
        list.add(bean);
        list.add(bean1);
        list.add(bean2);
        mAdapter.addData(list, false);
    }

    private void loadMessages() {
        // queryAll is called once for the emptiness check and again to get the rows, so the DAO is
        // read twice on a non-empty load.
        if (UserMessageDao.getInstance(this).queryAll().size() == 0) {
            // Existing comment: shows the empty page; returning here leaves the adapter without
            // data.
            setLoadState(3);//显示空页面
            return;
        }
        List<MyMessageBean> list = UserMessageDao.getInstance(this).queryAll();
        mAdapter.addData(list, false);

    }

    /**
     * Sends a broadcast whose only content is the action string "NEW_MESSAGE"; no extras are
     * attached.
     */
    public void notifyNewMessage(Context context) {
        Intent intent = new Intent();
        intent.setAction("NEW_MESSAGE");
        context.sendBroadcast(intent);
    }
}
