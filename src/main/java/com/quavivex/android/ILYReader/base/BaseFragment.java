/*
 * Base fragment that handles shared lifecycle work for screens. onAttach caches the host activity
 * and an inflater. onCreate registers one broadcast receiver for the actions a subclass lists, and
 * onDestroy unregisters it. onCreateView inflates the subclass layout and hands the root to
 * BaseActivity.injectFields. The account and login helpers read the AccountManager singleton.
 */
package com.quavivex.android.ILYReader.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavivex.android.ILYReader.activity.FastLoginActivity;
import com.quavivex.android.ILYReader.bean.Account;

import app.util.ToastUtils;
import user.AccountManager;

/**
 * Fragment基类: 默认inflate getLayoutResId()并按字段名注入@FieldOption字段
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onAttach. The host must be an Activity, or the cast throws ClassCastException. It is
     * used later to register the receiver, show toasts and start the login screen.
     */
    protected Activity mContext;

    protected LayoutInflater mInflater;

    /**
     * Non-null only while a receiver is registered. It is cleared in onDestroy, so a later destroy
     * does not unregister it a second time.
     */
    private BroadcastReceiver mReceiver;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = (Activity) context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs after onAttach, which registerActionReceiver depends on because it registers
        // through mContext.
        registerActionReceiver();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Uses the inflater cached in onAttach. attachToRoot is false because the fragment manager
        // adds the returned view to the container itself.
        View root = mInflater.inflate(getLayoutResId(), container, false);
        injectViews(root);
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    protected abstract int getLayoutResId();

    protected void injectViews(View view) {
        // Called from onCreateView with the freshly inflated root, so the fields are filled before
        // the view is returned. Subclasses can override this to bind views another way.
        BaseActivity.injectFields(this, BaseFragment.class, view, this);
    }

    @Override
    public void onClick(View v) {}

    /**
     * Returning null or an empty array means no receiver is created at all, and
     * onBroadcastReceived is never called.
     */
    protected String[] getReceiverActions() {
        return null;
    }

    protected void onBroadcastReceived(String action, Intent intent) {}

    private void registerActionReceiver() {
        String[] actions = getReceiverActions();
        if (actions == null || actions.length == 0) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A receiver registered without a handler is called on the main thread, so
                // subclasses can touch views here.
                onBroadcastReceived(intent.getAction(), intent);
            }
        };
        mContext.registerReceiver(mReceiver, filter);
    }

    protected void showToast(String msg) {
        ToastUtils.showToast(mContext, msg);
    }

    protected Account getAccount() {
        return AccountManager.getInstance().getAccount();
    }

    /**
     * 用户id, 未登录为null
     */
    protected String getSavedUserId() {
        return AccountManager.getInstance().getSavedUserId();
    }

    /**
     * 未登录时打开登录页
     */
    protected boolean checkLogin() {
        if (AccountManager.getInstance().isLoggedIn()) {
            return true;
        }
        // Returns false after opening the login screen, so the caller can stop the action that
        // needed a user.
        FastLoginActivity.start(mContext);
        return false;
    }
}
