/*
 * Provides the fragment version of the pull-to-refresh base: onCreateView inflates the shared
 * refresh layout, places the subclass content inside its scroll view, passes that content to
 * injectViews, sets up refresh and then calls onViewReady. Each call to setRefreshEnabled removes
 * the current app-bar offset listener and, if refresh is enabled, attaches a new one. The fragment
 * keeps the app bar and the listener in fields so both can be detached again when the view is
 * destroyed. A loading dialog is shown only when isRefresh is false.
 */
package com.quavivex.android.ILYReader.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.widget.refreshlayout.RecyclerRefreshLayout;

import dialog.LoadingDialog;

public abstract class BaseRefreshFragment extends BaseFragment
        implements RecyclerRefreshLayout.OnRefreshListener{

    protected RecyclerRefreshLayout mSwipeLayout;

    protected LoadingDialog mProgressDialog;

    private NestedScrollView sv_root;

    /**
     * While true, showProgressDialog does not show the dialog.
     */
    protected boolean isRefresh;

    /**
     * The app bar the current listener is attached to; null means no listener is attached.
     */
    private AppBarLayout mHeader;

    private AppBarLayout.OnOffsetChangedListener mOffsetListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = mInflater.inflate(R.layout.activity_refresh_base, container, false);

        mSwipeLayout = rootView.findViewById(R.id.refresh);

        sv_root = rootView.findViewById(R.id.sv_root);
        // Uses container only for inflation and does not attach the view; it is added to the
        // scroll view below.
        View contentView = mInflater.inflate(getLayoutResId(), container, false);
        sv_root.addView(
                contentView,
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT));

        injectViews(contentView);

        // Runs after injectViews, so subclasses see their content views before refresh is set up.
        initRefreshLayout();

        onViewReady(rootView);
        return rootView;
    }


    /**
     * 初始化刷新组件
     */
    protected void initRefreshLayout(){
        if (mSwipeLayout != null){
            mSwipeLayout.setNestedScrollingEnabled(true);
            // 下拉刷新初始化
            mSwipeLayout.setOnRefreshListener(this);
            // Starts with refresh disabled, which also clears any listener left from before.
            setRefreshEnabled(false);
        }
    }

    /**
     * 设置是否可刷新
     * @param enable true:可刷新 false:不可刷新
     */
    protected void setRefreshEnabled(boolean enable) {
        if (mSwipeLayout != null){
            mSwipeLayout.setEnabled(enable);
            // Removing the old listener first keeps at most one attached, so repeated enabling
            // calls do not stack listeners.
            removeOffsetListener();
            // Each enabling call replaces the offset listener, which enables refresh only while
            // the app bar offset is 0 or more.
            if (mSwipeLayout.isEnabled()){
                AppBarLayout header = mContext.findViewById(R.id.abl_main);
                // If the app bar is missing, nothing is attached and mHeader stays null.
                if (header != null){
                    mHeader = header;
                    header.addOnOffsetChangedListener(mOffsetListener = new AppBarLayout.OnOffsetChangedListener() {
                        @Override
                        public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                            // Enabled only when the app bar offset is 0, that is fully expanded;
                            // for example an offset of -40 turns pulling off.
                            if (i >= 0){
                                mSwipeLayout.setEnabled(true);
                            }else {
                                mSwipeLayout.setEnabled(false);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * 显示加载框（下拉刷新时不显示）
     */
    protected void showProgressDialog(){
        if(mProgressDialog == null){
            mProgressDialog = new LoadingDialog(mContext);
        }

        if (!mProgressDialog.isShowing() && !isRefresh){
            mProgressDialog.show();
        }
    }

    /**
     * 隐藏弹框
     */
    protected void dismissProgressDialog(){
        if(mProgressDialog != null && mProgressDialog.isShowing()){
            mProgressDialog.dismiss();
        }
    }

    private void removeOffsetListener() {
        if (mHeader != null) {
            // Clearing both fields makes a second call do nothing.
            mHeader.removeOnOffsetChangedListener(mOffsetListener);
            mHeader = null;
            mOffsetListener = null;
        }
    }

    @Override
    public void onDestroyView() {
        // Detaches the listener before the view goes away, because the host activity's app bar
        // would otherwise keep calling into this fragment's refresh layout.
        removeOffsetListener();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog that is still showing, since it belongs to the fragment's context.
        dismissProgressDialog();
    }

    /**
     * Empty hook called at the end of onCreateView with the root view.
     */
    protected void onViewReady(View view) {}

    @Override
    public void onRefresh() {

    }
}
