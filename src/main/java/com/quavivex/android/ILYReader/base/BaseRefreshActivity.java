/*
 * Gives an activity a pull-to-refresh container: createContentView inflates a shared layout and
 * puts the subclass's content view inside its scroll view. Refresh starts out disabled. The first
 * call that enables it registers one app-bar offset listener, and from then on pulling works only
 * while the app bar is fully expanded. The activity also shows and dismisses one lazily created
 * loading dialog.
 */
package com.quavivex.android.ILYReader.base;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.NestedScrollView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.widget.refreshlayout.RecyclerRefreshLayout;

import dialog.LoadingDialog;

public abstract class BaseRefreshActivity extends BaseActivity
        implements RecyclerRefreshLayout.OnRefreshListener {

    protected RecyclerRefreshLayout mSwipeLayout;

    /**
     * The last value passed to setRefreshEnabled; the offset listener reads it, so a later
     * disabling call still takes effect after the listener is registered.
     */
    private boolean mRefreshEnabled;

    /**
     * Set only once a listener is actually attached, so at most one is registered for the life of
     * the activity.
     */
    private boolean mOffsetListenerAdded;

    protected LoadingDialog mProgressDialog;

    protected NestedScrollView sv_root;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissProgressDialogs();
    }

    @Override
    protected View createContentView(ViewGroup parent, Bundle savedInstanceState) {
        View rootView = mInflater.inflate(R.layout.activity_refresh_base, parent, false);

        mSwipeLayout = rootView.findViewById(R.id.refresh);

        sv_root = rootView.findViewById(R.id.sv_root);

        // Runs before the child view is created, so refresh is already wired and disabled when
        // createChildView is called.
        initRefreshLayout();

        View chileView = createChildView(sv_root, savedInstanceState);
        sv_root.addView(
                chileView,
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT
                ));

        return rootView;
    }

    protected View createChildView(ViewGroup root, Bundle savedInstanceState){
        // Inflated with the scroll view as parent but not attached; createContentView attaches it
        // with match-parent sizes.
        return mInflater.inflate(getContentLayoutId(), root, false);
    }

    protected abstract int getContentLayoutId();

    /**
     * 初始化刷新组件
     */
    protected void initRefreshLayout(){
        if (mSwipeLayout != null){
            mSwipeLayout.setNestedScrollingEnabled(true);
            // 下拉刷新初始化
            mSwipeLayout.setOnRefreshListener(this);
            // Refresh is off until a subclass enables it.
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
            mRefreshEnabled = enable;
            // The first enabling call registers the listener; after that, offset changes
            // toggle the enabled state only while refresh is enabled.
            if (mSwipeLayout.isEnabled() && !mOffsetListenerAdded){
                AppBarLayout header = mContext.findViewById(R.id.abl_main);
                // If the app bar cannot be found, the flag stays false, so the next enabling call
                // tries to attach the listener again.
                if (header != null){
                    mOffsetListenerAdded = true;
                    header.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                        @Override
                        public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                            // An offset of 0 means the app bar is fully expanded; for example an
                            // offset of -40 while it is collapsing disables pulling even when
                            // mRefreshEnabled is true.
                            if (i >= 0 && mRefreshEnabled){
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
     * 显示加载框
     */
    @Override
    protected void showLoadingDialog(){
        // The dialog is created on first use and reused afterwards.
        if(mProgressDialog == null){
            mProgressDialog = new LoadingDialog(mContext);
        }

        // Prevents a second show call while the dialog is already visible.
        if (!mProgressDialog.isShowing()){
            mProgressDialog.show();
        }
    }

    @Override
    protected void dismissProgressDialogs(){
        if(mProgressDialog != null && mProgressDialog.isShowing()){
            mProgressDialog.dismiss();
        }
    }

    /**
     * Empty default; subclasses override it to reload their data.
     */
    @Override
    public void onRefresh() {

    }
}
