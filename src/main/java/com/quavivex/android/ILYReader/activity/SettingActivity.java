/*
 * Shows the settings screen. It has three preference switches, a cache-size label, a login label
 * and rows that open other screens. On inflation, the login label is chosen from getAccount(), the
 * cache size is measured and the switches are loaded. A shared listener then writes each switch
 * change to preferences under the same key it was read from. Cache work runs on plain background
 * threads and posts its UI updates to the main handler. An "update_info" broadcast refreshes the
 * login label.
 */
package com.quavivex.android.ILYReader.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.base.App;
import com.quavivex.android.ILYReader.base.BaseRefreshActivity;
import com.quavivex.android.ILYReader.base.FieldOption;

import app.util.AppConfig;
import app.util.Logger;
import app.util.PackageUtils;
import app.util.PreferenceUtils;
import app.util.StorageUtils;

import java.text.DecimalFormat;
import java.util.List;

public class SettingActivity extends BaseRefreshActivity implements View.OnClickListener {

    @FieldOption
    private CheckBox check_auto_buy_chapter;
    @FieldOption
    private CheckBox check_wifi_download;
    @FieldOption
    private CheckBox check_receive;
    @FieldOption(clickable = true)
    private View rl_logout;
    @FieldOption(clickable = true)
    private View rl_evaluate;
    @FieldOption(clickable = true)
    private View rl_clear;
    @FieldOption(clickable = true)
    private View rl_guide;
    @FieldOption(clickable = true)
    private View rl_about;
    @FieldOption
    private TextView tv_login_status;
    @FieldOption
    private TextView tv_clear;

    /**
     * Read from preferences once, in initSwitches.
     */
    private boolean isAutoBuy, isReciveMsg, isWifiDownload;

    public static void start(Context from) {
        Intent starter = new Intent(from, SettingActivity.class);
        from.startActivity(starter);
    }

    @Override
    protected View createActionBarView(Bundle savedInstanceState) {
        View actionbarView = mInflater.inflate(R.layout.base_actionbar_return, null);

        TextView textTitle = actionbarView.findViewById(R.id.tv_title);
        textTitle.setText("设置");

        // The return arrow goes through onClick, where the iv_return case finishes the activity.
        actionbarView.findViewById(R.id.iv_return).setOnClickListener(this);
        return actionbarView;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_setting;
    }

    @Override
    protected void onViewInflated(View view, Bundle savedInstanceState) {
        super.onViewInflated(view, savedInstanceState);

        // The label depends on whether an account is stored; onBroadcastReceived repeats the same
        // choice when account info changes.
        if (getAccount() == null) {
            tv_login_status.setText("立即登录");
        } else {
            tv_login_status.setText("切换账户");
        }
        loadCacheSize();
        initSwitches();
    }

    private void initSwitches() {
        // Each switch defaults to true when its preference has never been written.
        isAutoBuy = (boolean) PreferenceUtils.getPreference(mContext, "AUTO_NEXT_CHAPTER_PATH", true);
        isReciveMsg = (boolean) PreferenceUtils.getPreference(mContext, "PUSH_MSG_PATH", true);
        isWifiDownload = (boolean) PreferenceUtils.getPreference(mContext, "ONLY_WIFI_PATH", true);
        // The boxes are set before the listener is attached, so these setChecked calls do not
        // write the stored values back to preferences.
        check_receive.setChecked(isReciveMsg);
        check_auto_buy_chapter.setChecked(isAutoBuy);
        check_wifi_download.setChecked(isWifiDownload);
        check_receive.setOnCheckedChangeListener(mcheckChangeListener);
        check_auto_buy_chapter.setOnCheckedChangeListener(mcheckChangeListener);
        check_wifi_download.setOnCheckedChangeListener(mcheckChangeListener);
    }

    /**
     * One listener for all three boxes, dispatched by view id. Its keys must match the ones read
     * in initSwitches.
     */
    CompoundButton.OnCheckedChangeListener mcheckChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // A box whose id matches no case is ignored. Each change is saved immediately under
            // that box's key.
            switch (buttonView.getId()) {
                case R.id.check_receive:
                    PreferenceUtils.putPreference(mContext, "PUSH_MSG_PATH", isChecked);
                    break;
                case R.id.check_auto_buy_chapter:
                    PreferenceUtils.putPreference(mContext, "AUTO_NEXT_CHAPTER_PATH", isChecked);
                    break;
                case R.id.check_wifi_download:
                    PreferenceUtils.putPreference(mContext, "ONLY_WIFI_PATH", isChecked);
                    break;
            }
        }
    };

    /**
     * Measures the cache directory off the main thread, then formats the size in megabytes and
     * shows it on the main thread.
     */
    private void loadCacheSize() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Long size = StorageUtils.getAllocatedSize(AppConfig.CACHE_DIR);

                App.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // The pattern "###.00" prints no leading zero, so 0.5 would format as
                        // ".50". That is why sizes under 1 get a "0" prefix: 0.5 gives "(0.50M)"
                        // and 2.5 gives "(2.50M)".
                        DecimalFormat df = new DecimalFormat("###.00");
                        double mb_size = (double) size / 1024 / 1024;
                        Logger.d("cache", "size = " + mb_size);
                        if (mb_size > 0.1) {
                            if (mb_size < 1) {
                                tv_clear.setText("(0" + df.format(mb_size) + "M)");
                            } else {
                                tv_clear.setText("(" + df.format(mb_size) + "M)");
                            }
                        } else {
                            // Sizes of 0.1 MB or less are shown as zero rather than as a small
                            // fraction.
                            tv_clear.setText("(0.00M)");
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Deletes the cache directory on a background thread, then re-measures it, so the label shows
     * the size after deletion.
     */
    private void clearCache() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                StorageUtils.deleteFile(AppConfig.CACHE_DIR);

                App.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        loadCacheSize();
                    }
                });
            }
        }).start();
    }

    @Override
    protected String[] getReceiverActions() {
        return new String[]{"update_info"};
    }

    @Override
    protected void onBroadcastReceived(String action, Intent intent) {
        super.onBroadcastReceived(action, intent);

        // Only the action returned by getReceiverActions is handled; the login label is re-read
        // from the current account.
        if (action.equals("update_info")) {
            if (getAccount() == null) {
                tv_login_status.setText("立即登录");
            } else {
                tv_login_status.setText("切换账户");
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.rl_about:
                AboutActivity.start(mContext);
                break;
            case R.id.rl_clear:
                clearCache();
                break;
            case R.id.rl_evaluate:
                // Opens the app-store page for this app's own package name. The intent is started
                // only if some installed activity can handle the market scheme.
                Uri uri = Uri.parse("market://details?id=" + PackageUtils.getCurrentPackageInfo(this).packageName);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (!isNoHandler(mContext, intent)) {
                    startActivity(intent);
                }
                break;
            case R.id.rl_guide:
                // Passing false makes SplashActivity show its guide pages instead of forwarding to
                // the welcome screen.
                SplashActivity.start(mContext, false);
                break;
            case R.id.rl_logout:
                // The login screen opens only when checkLogin returns true.
                if (checkLogin()) {
                    FastLoginActivity.start(mContext);
                }
                break;
            case R.id.iv_return:
                finish();
                break;
        }
    }

    /**
     * Returns true when no activity resolves the intent, either as a null list or an empty one.
     * Callers then skip startActivity.
     */
    public static boolean isNoHandler(Context context, Intent intent) {
        //判断是否有可处理的应用
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
        if (list == null || list.size() <= 0) {
            return true;
        }
        return false;
    }
}
