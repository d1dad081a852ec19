/*
 * Base activity that builds each screen inside activity_base from three parts: an optional custom
 * toolbar view, a content view placed under a LoadingView state page, and reflection-based view
 * injection into @FieldOption fields. Subclasses override hooks that onCreate calls in a fixed
 * order, and may list broadcast actions that stay registered until onDestroy. They switch the
 * state page with setLoadState. They share one loading dialog, network and login checks, and a
 * runtime permission flow that reports through PermissionHelper.PermissionCallback.
 */
package com.quavivex.android.ILYReader.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.activity.FastLoginActivity;
import com.quavivex.android.ILYReader.bean.Account;
import com.quavivex.android.ILYReader.widget.LoadingView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.util.NetworkUtils;
import app.util.PermissionHelper;
import app.util.ToastUtils;
import dialog.LoadingDialog;
import user.AccountManager;

/**
 * 所有界面的基类: 标题栏 + 内容 + 加载状态页
 * 创建顺序: prepareBundle → createActionBarView → createContentView → injectViews → 注册广播 → onViewInflated
 */
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Subclasses also pass these codes as plain numbers (BaoyueActivity uses 0, 2 and 3), so the
     * values must stay as they are.
     */
    private static final int STATE_COTENTS = 0;  // 0:显示内容
    private static final int STATE_NO_NETWORK = 1; // 1:无网络
    private static final int STATE_TIMEOUT = 2;    // 2:连接超时
    private static final int STATE_EMPTY = 3;      // 3:无数据

    /**
     * The same object as this, kept for anonymous classes and subclasses that need an Activity.
     */
    protected Activity mContext;

    protected LayoutInflater mInflater;

    protected Toolbar mToolbar;

    private FrameLayout fl_content;

    private LoadingView lv_state;

    /**
     * -1 matches no state, so the first setLoadState call always takes effect, even for 0.
     */
    private int loadState = -1;

    /**
     * showLoadingDialog reuses this one dialog, and showProgressDialog replaces it.
     */
    private LoadingDialog mLoadingDialog;

    private BroadcastReceiver mReceiver;

    /**
     * Set only just before a system permission request and cleared when its result arrives, so a
     * result with no stored callback is ignored.
     */
    private PermissionHelper.PermissionCallback mPermissionCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mInflater = LayoutInflater.from(this);

        // Runs before any view exists, so subclasses can read intent extras or saved state that
        // the later hooks depend on.
        prepareBundle(savedInstanceState);

        setContentView(R.layout.activity_base);
        mToolbar = findViewById(R.id.toolbar);
        View actionBarView = createActionBarView(savedInstanceState);
        // A null action bar view hides the whole app bar instead of leaving an empty toolbar.
        if (actionBarView != null) {
            mToolbar.addView(actionBarView, new Toolbar.LayoutParams(
                    Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.MATCH_PARENT));
        } else {
            findViewById(R.id.abl_main).setVisibility(View.GONE);
        }

        fl_content = findViewById(R.id.fl_content);
        lv_state = findViewById(R.id.lv_state);
        lv_state.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 只有网络错误状态可点击重试
                if (loadState == STATE_NO_NETWORK || loadState == STATE_TIMEOUT) {
                    onRetry();
                }
            }
        });

        // Added at index 0 so it sits below lv_state, which covers it when visible.
        View contentView = createContentView(fl_content, savedInstanceState);
        if (contentView != null) {
            fl_content.addView(contentView, 0, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Injection runs only when content exists, and before onViewInflated, so injected
            // fields are ready there.
            injectViews(contentView);
        }

        // Registered after the views exist, so onBroadcastReceived can use them.
        registerActionReceiver();

        // contentView is null here when createContentView returned null.
        onViewInflated(contentView, savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mReceiver != null) {
            // Registered in onCreate, so it must be unregistered here or the receiver keeps this
            // activity alive.
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        // Dismissing a dialog that is still showing avoids leaking its window when the activity is
        // destroyed.
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    protected void prepareBundle(Bundle savedInstanceState) {}

    protected View createActionBarView(Bundle savedInstanceState) {
        return null;
    }

    protected abstract View createContentView(ViewGroup parent, Bundle savedInstanceState);

    protected void onViewInflated(View contentView, Bundle savedInstanceState) {}

    /**
     * 按字段名查找同名id的View并赋值给带@FieldOption的字段, clickable的设置点击监听
     */
    protected void injectViews(View contentView) {
        // Stops at BaseActivity so only subclass fields are scanned, with this activity as the
        // click listener.
        injectFields(this, BaseActivity.class, contentView, this);
    }

    static void injectFields(Object target, Class<?> stop, View root, View.OnClickListener listener) {
        Context context = root.getContext();
        for (Class<?> c = target.getClass(); c != null && c != stop; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                FieldOption option = field.getAnnotation(FieldOption.class);
                if (option == null) {
                    continue;
                }
                // getIdentifier returns 0 when no id resource has that name, which the next line
                // checks.
                int id = context.getResources().getIdentifier(field.getName(), "id", context.getPackageName());
                View view = id == 0 ? null : root.findViewById(id);
                if (view == null) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    field.set(target, view);
                } catch (IllegalAccessException e) {
                    // Turns the access failure into an unchecked exception, so it surfaces at once
                    // during onCreate.
                    throw new IllegalStateException(e);
                }
                if (option.clickable()) {
                    view.setOnClickListener(listener);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back-arrow id is handled here; subclasses with other clickable injected views
        // override this method.
        if (v.getId() == R.id.iv_return) {
            finish();
        }
    }

    /**
     * Returning null or an empty array registers no receiver.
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
                // Runs on the main thread, because registerReceiver is called without a Handler.
                onBroadcastReceived(intent.getAction(), intent);
            }
        };
        registerReceiver(mReceiver, filter);
    }

    /**
     * 0:内容 1:无网络 2:超时 3:无数据
     */
    protected void setLoadState(int state) {
        // A repeated request for the current state is ignored, so the LoadingView is not redrawn.
        if (loadState == state) {
            return;
        }
        loadState = state;
        switch (state) {
            case STATE_NO_NETWORK:
                lv_state.setVisibility(View.VISIBLE);
                lv_state.showNoNetwork();
                break;
            case STATE_TIMEOUT:
                lv_state.setVisibility(View.VISIBLE);
                lv_state.showTimeout();
                break;
            case STATE_EMPTY:
                lv_state.setVisibility(View.VISIBLE);
                lv_state.showEmpty();
                break;
            case STATE_COTENTS:
            // Unknown numbers fall back to hiding the state page, the same as 0.
            default:
                lv_state.setVisibility(View.GONE);
                break;
        }
    }

    protected void onRetry() {}

    protected void showLoadingDialog() {
        // Created on first use and reused while the activity lives.
        if (mLoadingDialog == null) {
            mLoadingDialog = new LoadingDialog(mContext);
        }
        if (!mLoadingDialog.isShowing()) {
            mLoadingDialog.show();
        }
    }

    protected void showProgressDialog(String message) {
        // Any dialog that is showing is closed first, then replaced by a new one with the message;
        // later showLoadingDialog calls reuse this new dialog.
        dismissProgressDialogs();
        mLoadingDialog = new LoadingDialog(mContext, message);
        mLoadingDialog.show();
    }

    protected void dismissProgressDialogs() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    protected void showToast(String msg) {
        ToastUtils.showToast(mContext, msg);
    }

    /**
     * 无网络时显示无网络页
     */
    protected boolean checkNetwork() {
        // Only failure changes the page; success does not clear an earlier state, so callers such
        // as onRetry reset it themselves.
        boolean available = NetworkUtils.isNetworkAvailable(mContext);
        if (!available) {
            setLoadState(STATE_NO_NETWORK);
        }
        return available;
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
        // Returns false after opening the login screen, so callers stop their action.
        FastLoginActivity.start(mContext);
        return false;
    }

    protected void requestAppPermissions(String permission, int requestCode, PermissionHelper.PermissionCallback callback) {
        requestAppPermissions(new String[]{permission}, requestCode, callback);
    }

    protected void requestAppPermissions(String[] permissions, int requestCode, PermissionHelper.PermissionCallback callback) {
        List<String> denied = new ArrayList<String>();
        // Only permissions not yet granted are requested; if two are asked for and one is already
        // granted, the prompt covers only the other.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        // Also true for an empty permissions array, which reports granted at once.
        if (denied.isEmpty()) {
            callback.onPermissionGranted(requestCode);
            return;
        }
        final String[] request = denied.toArray(new String[denied.size()]);
        final int code = requestCode;
        final PermissionHelper.PermissionCallback cb = callback;
        // 被拒过的权限, 先弹说明框
        if (callback.shouldShowTipDialog() && ActivityCompat.shouldShowRequestPermissionRationale(this, request[0])) {
            String message = callback.getTipMessage();
            new AlertDialog.Builder(this)
                    .setMessage(message != null ? message : getString(R.string.basePermissionTip))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The callback is stored only when the user confirms; cancelling calls
                            // onDialogCancel and requests nothing.
                            mPermissionCallback = cb;
                            ActivityCompat.requestPermissions(BaseActivity.this, request, code);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cb.onDialogCancel();
                        }
                    })
                    .show();
            return;
        }
        // Stored before requesting so onRequestPermissionsResult can find it; a later request
        // overwrites one still waiting.
        mPermissionCallback = callback;
        ActivityCompat.requestPermissions(this, request, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.PermissionCallback callback = mPermissionCallback;
        if (callback == null) {
            return;
        }
        // Cleared before dispatch, so each request produces only one callback.
        mPermissionCallback = null;
        // An empty result array, as when the request is interrupted, counts as denied.
        if (grantResults.length == 0) {
            callback.onPermissionDenied(requestCode);
            return;
        }
        // A single denied permission makes the whole request denied; every permission must be
        // granted for onPermissionGranted.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                callback.onPermissionDenied(requestCode);
                return;
            }
        }
        callback.onPermissionGranted(requestCode);
    }
}
