/*
 * Shows a list in a RecyclerView and switches between the list and a loading view according to a
 * single load-state code. onCreateView builds the view from its own layout, wires the refresh
 * layout, the recycler and the loading view, then calls onViewReady. Subclasses supply the adapter
 * and drive the display through setLoadState, checkNetworkAvailable and isNetworkException. A tap
 * on the loading view calls onRetry, but only after a network failure.
 */
package com.quavivex.android.ILYReader.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.widget.LoadingView;

import app.util.NetworkUtils;
import adapter.BaseBookAdapter;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

public abstract class BaseRecycleViewFragment extends BaseRefreshFragment {
    /**
     * These codes are the values setLoadState accepts; loadState starts at -1, which matches none
     * of them, so the first setLoadState call always takes effect.
     */
    protected static final int STATE_COTENTS = 0;  // 0:显示内容
    protected static final int STATE_NO_NETWORK = 1; // 1:无网络
    protected static final int STATE_TIMEOUT = 2;    // 2:连接超时
    protected static final int STATE_EMPTY = 3;      // 3:无数据
    protected static final int STATE_INIT = 4;       // 4:初始化loading

    protected static final int PAGE_SIZE = 10;

    protected RecyclerView mRecycleView;

    protected BaseBookAdapter mAdapter;

    protected RecyclerView.LayoutManager mLayoutManager;

    protected int startCount = 0;

    protected int loadState = -1;

    protected LoadingView lv_base;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Builds its own view from getLayoutResId instead of calling the parent onCreateView, so
        // that layout must contain the recycler and the loading view, which are used below without
        // null checks.
        View root = mInflater.inflate(getLayoutResId(),container,false);

        mSwipeLayout = root.findViewById(R.id.refresh);
        initRefreshLayout();

        mRecycleView = root.findViewById(R.id.rv_base);
        lv_base = root.findViewById(R.id.lv_base);
        lv_base.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In the empty, loading or content states a tap does nothing.
                if(loadState == STATE_NO_NETWORK || loadState == STATE_TIMEOUT){
                    onRetry();
                }
            }
        });

        // The layout manager and the adapter both come from overridable factories, so a subclass
        // can change either one without touching this method.
        mLayoutManager = createLayoutManager();
        mRecycleView.setLayoutManager(mLayoutManager);

        mAdapter = createAdapter();
        mRecycleView.setAdapter(mAdapter);


        // Runs last, once every view field above has been set.
        onViewReady(root);
        return root;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_base_recyclerview;
    }

    protected abstract BaseBookAdapter createAdapter();

    protected RecyclerView.LayoutManager createLayoutManager(){
        LinearLayoutManager llm = new LinearLayoutManager(mContext);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        return llm;
    }

    protected boolean checkNetworkAvailable(){
        boolean available = NetworkUtils.isNetworkAvailable(mContext);
        if (!available){
            setLoadState(STATE_NO_NETWORK);
        }
        return available;
    }

    protected void setLoadState(int state){
        // Repeating the current state returns at once, so for example a second STATE_EMPTY does
        // not call showEmpty again.
        if (this.loadState == state){
            return;
        }

       this.loadState = state;

       switch (state){
           case STATE_NO_NETWORK:
               mRecycleView.setVisibility(View.GONE);
               lv_base.setVisibility(View.VISIBLE);
               lv_base.showNoNetwork();
               break;
           case STATE_TIMEOUT:
               mRecycleView.setVisibility(View.GONE);
               lv_base.setVisibility(View.VISIBLE);
               lv_base.showTimeout();
               break;
           case STATE_EMPTY:
               mRecycleView.setVisibility(View.GONE);
               lv_base.setVisibility(View.VISIBLE);
               lv_base.showEmpty();
               break;
           // Initial loading keeps the recycler visible under the loading view; the three error
           // states hide it.
           case STATE_INIT:
               mRecycleView.setVisibility(View.VISIBLE);
               lv_base.setVisibility(View.VISIBLE);
               lv_base.showLoading();
               break;
           case STATE_COTENTS:
           // An unknown code falls through to the content display, but loadState still records
           // that code.
           default:
               mRecycleView.setVisibility(View.VISIBLE);
               lv_base.setVisibility(View.GONE);
               break;
       }

    }

    protected boolean isNetworkException(Exception e) {
        // Only timeouts and connection failures count as network errors; any other exception type
        // returns false.
        if(e instanceof SocketTimeoutException || e instanceof ConnectException){
            return true;
        }
        return false;
    }

    protected void onRetry(){}

}
