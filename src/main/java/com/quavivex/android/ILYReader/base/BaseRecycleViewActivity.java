/*
 * Base activity for list screens. It builds the content view from a layout that holds a
 * RecyclerView with a vertical linear layout manager. It also hooks up the refresh layout and
 * installs the adapter returned by the subclass's createAdapter. PAGE_SIZE and startCount hold
 * paging state for subclasses.
 */
package com.quavivex.android.ILYReader.base;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.quavivex.android.ILYReader.R;

import adapter.BaseBookAdapter;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

/**
 * 列表界面基类: 内容布局须含rv_base(refresh可选), 不套滚动容器.
 * createAdapter在injectViews之前调用.
 */
public abstract class BaseRecycleViewActivity extends BaseRefreshActivity {

    /**
     * Default page size of 10. Subclasses may reassign it.
     */
    protected int PAGE_SIZE = 10;

    protected RecyclerView mRecycleView;

    protected BaseBookAdapter mAdapter;

    /**
     * Offset of the next page to load, starting at 0.
     */
    protected int startCount = 0;

    @Override
    protected View createContentView(ViewGroup parent, Bundle savedInstanceState) {
        View root = mInflater.inflate(getContentLayoutId(), parent, false);

        // Assigned before initRefreshLayout so that the call sees this layout's refresh view.
        mSwipeLayout = root.findViewById(R.id.refresh);
        initRefreshLayout();

        mRecycleView = root.findViewById(R.id.rv_base);
        mRecycleView.setLayoutManager(new LinearLayoutManager(mContext));

        mAdapter = createAdapter();
        mRecycleView.setAdapter(mAdapter);
        return root;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_base_recyclerview;
    }

    protected abstract BaseBookAdapter createAdapter();

    /**
     * 超时和连接失败算网络异常
     */
    protected boolean isNetworkException(Exception e) {
        // Other failures, such as an UnknownHostException or a parse error, return false.
        return e instanceof SocketTimeoutException || e instanceof ConnectException;
    }
}
