/*
 * Main screen with a two-page pager holding BookShelfFragment and BookMallFragment, a custom
 * action bar whose radio group switches pages, and a drawer showing account details and links to
 * account screens. onCreate requests permissions, builds the pager and action bar, binds the
 * drawer views, selects the bookshelf tab, registers a receiver for three broadcast actions, fills
 * the drawer from the account, checks for an update and registers or unregisters push from a
 * preference. Page changes check the matching radio button, and radio changes call selectTab,
 * which moves the pager and sets the toolbar scroll flags. setEditMode swaps the action bar
 * between its normal and bookshelf-edit layouts and reports the mode to the bookshelf callback.
 */
package com.quavivex.android.ILYReader.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.android.http.okhttp.okhttputils.request.BaseRequest;
import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.activity.BaoyueActivity;
import com.quavivex.android.ILYReader.activity.BindAccountActivity;
import com.quavivex.android.ILYReader.activity.BuyRecordsActivity;
import com.quavivex.android.ILYReader.activity.ExchangeActivity;
import com.quavivex.android.ILYReader.activity.FastLoginActivity;
import com.quavivex.android.ILYReader.activity.FeedbackActivity;
import com.quavivex.android.ILYReader.activity.MyCommentsActivity;
import com.quavivex.android.ILYReader.activity.MyMessageActivity;
import com.quavivex.android.ILYReader.activity.MyScoreActivity;
import com.quavivex.android.ILYReader.activity.OpenVipActivity;
import com.quavivex.android.ILYReader.activity.RechargeActivity;
import com.quavivex.android.ILYReader.activity.RechargeRecordsActivity;
import com.quavivex.android.ILYReader.activity.RewardRecordsActivity;
import com.quavivex.android.ILYReader.activity.SearchActivity;
import com.quavivex.android.ILYReader.activity.SettingActivity;
import com.quavivex.android.ILYReader.activity.UserInfoActivity;
import com.quavivex.android.ILYReader.bean.Account;
import com.quavivex.android.ILYReader.bean.AppUpdateBean;
import com.quavivex.android.ILYReader.callback.JsonCallback;
import com.quavivex.android.ILYReader.callback.ResultListener;
import com.quavivex.android.ILYReader.fragment.BookMallFragment;
import com.quavivex.android.ILYReader.fragment.BookShelfFragment;
import com.quavivex.android.ILYReader.widget.CustomViewPager;
import com.quavivex.android.ILYReader.widget.RoundImageView;
import com.tencent.android.tpush.XGPushManager;

import user.AccountManager;

import bookmark.UserMessageDao;

import dialog.AppUpdateDialog;
import dialog.SignDialog;

import okhttp3.Request;
import okhttp3.Response;

import app.util.AppConfig;
import app.util.DensityUtils;
import app.util.Logger;
import app.util.PermissionUtils;
import app.util.PreferenceUtils;
import app.util.StatusBarUtils;
import app.util.StringUtils;

public class MainActivity extends AppCompatActivity implements View.OnClickListener{

    private DrawerLayout mDrawerLayout;
    private RelativeLayout mBaseLayout;
    private Toolbar mToolbar;
    private CustomViewPager mViewPager;
    private LayoutInflater mInflater;

    private View actionView = null;//actionBar
    /**
     * Select-all state while editing; the "全选" button toggles it, and updateSelectAll overwrites
     * it when the bookshelf reports a change.
     */
    private boolean isAllSelected = false;
    /**
     * Set by the bookshelf through setBookshelfCallback; receives onCode(1) when edit mode starts,
     * onCode(0) when it ends, and onSuccess(isAllSelected) on each select-all toggle. Every call
     * is null-checked, so edit mode still works before it is set.
     */
    private ResultListener mBookshelfCallback;

    private RadioGroup rg_main;
    private RoundImageView iv_head;
    /**
     * Time of the last back press that did not exit; onBackPressed compares against it.
     */
    private long lastPressTime;

    //Drawerlayout侧边栏
    private LinearLayout userInfo_ll,userCoins_ll;
    private ImageView iv_noUserHead;
    private RoundImageView iv_userHead;
    private TextView tv_userName,tv_userId,tv_userScore,tv_userSing;
    private TextView tv_userCoins,tv_rechargeInstant,tv_myMessage,tv_bind_now,tv_unbind;
    private MainReceiver mReceiver;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 动态申请系统权限
        PermissionUtils.requestPhoneStatePermission(this, 100);
        PermissionUtils.requestCameraPermission(this, 100);
        PermissionUtils.requestStoragePermission(this, 100);

        setContentView(R.layout.activity_main);
        // initPager must come before initViews and refreshUserInfo: through setEditMode(false) it
        // assigns rg_main and iv_head, which refreshUserInfo writes to.
        initPager();
        initViews();
        // Moves to page 0 at once; the Runnable that initPager posts runs later and switches to
        // page 1.
        selectTab(R.id.rb_bookShelf);

        IntentFilter filter = new IntentFilter();
        filter.addAction("update_info");
        filter.addAction("yuebi_changed");
        filter.addAction("NEW_MESSAGE");
        mReceiver = new MainReceiver();
        registerReceiver(mReceiver, filter);
        // Needs the drawer views bound in initViews and iv_head bound in initPager, or it
        // dereferences null fields.
        refreshUserInfo();

        // 检测应用更新
        new Runnable() {
            @Override
            public void run() {
                checkAppUpdate();
            }
        }.run();

        // Defaults to true, so push is registered when the preference was never written.
        boolean on = (boolean) PreferenceUtils.getPreference(MainActivity.this, "PUSH_MSG_PATH", true);

        // 根据推送开关注册或注销xgpush
        if(on){
            Logger.d("xzy","registerXG");
            XGPushManager.registerPush(getApplication());
        } else {
            Logger.d("xzy","unregisterXG");
            XGPushManager.unregisterPush(getApplication());
        }
        AccountManager.getInstance().refreshAccount(AccountManager.getInstance().getSavedUserId());
    }

    /**
     * 检测应用程序版本
     */
    private void checkAppUpdate() {
        // Only the response matters: a null bean or one whose versionNum is not greater than the
        // local versionCode is ignored. For example, server 12 against local 11 shows the dialog,
        // and 11 against 11 does not.
        JsonCallback<AppUpdateBean> updateCallback = new JsonCallback<AppUpdateBean>(AppUpdateBean.class) {

            @Override
            public void onResponse(boolean isFromCache, AppUpdateBean appUpdateBean, Request request, @Nullable Response response) {
                handleUpdateResponse(isFromCache, appUpdateBean, request, response);
            }

            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
            }

            public void handleUpdateResponse(boolean isFromCache, AppUpdateBean appUpdateBean, Request request, @Nullable Response response) {
                if(appUpdateBean != null && appUpdateBean.versionNum > AppConfig.versionCode){
                    new AppUpdateDialog(MainActivity.this,appUpdateBean).show();
                }
            }
        };
        OkHttpUtils.get(AppConfig.ApiUrls.UPDATE_URL).execute(updateCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in onCreate; the null check covers a destroy before
        // registration.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        // Bookmarks are uploaded each time this activity is destroyed.
        App.uploadBookmarks();
    }

    private void initPager() {
        mInflater = LayoutInflater.from(this);

        mDrawerLayout = findViewById(R.id.drawer_layout);
        StatusBarUtils.setStatusBarColorWithAlpha(this, Color.WHITE, 100);
        mToolbar = findViewById(R.id.toolbar);
        //初始化pager内容
        mViewPager = findViewById(R.id.main_vp);
        // The adapter is set before the page-change listener is added, so the initial page does
        // not trigger onPageSelected.
        mViewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));
        //自定义Actionbar
        setSupportActionBar(mToolbar);
        final ActionBar ab = getSupportActionBar();
        // Only the custom view is shown; the default title and home button are hidden.
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionView = mInflater.inflate(R.layout.actionbar_main, null);
        ab.setCustomView(actionView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        // Must follow setCustomView because setEditMode looks up its layouts in actionView and
        // returns early while it is null. The non-edit branch also binds rg_main and iv_head for
        // the first time.
        setEditMode(false);
        mViewPager.setCanScroll(true);
        // Works with the radio group listener in both directions. The loop ends because checking
        // the already-checked button, or selecting the page that is already current, fires nothing
        // further.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only positions 0 and 1 exist, matching MainPagerAdapter.getCount.
                switch (position) {
                    case 0:
                        rg_main.check(R.id.rb_bookShelf);
                        break;
                    case 1:
                        rg_main.check(R.id.rb_bookMall);
                        break;

                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Deferred until after onCreate, so it overrides the page-0 selection made there; passing
        // false jumps without animation.
        mViewPager.post(new Runnable() {
            @Override
            public void run() {
                mViewPager.setCurrentItem(1, false);
            }
        });
    }
    private void  initViews(){

        findViewById(R.id.tv_my_baoyue).setOnClickListener(this);
        findViewById(R.id.tv_my_vip).setOnClickListener(this);
        userInfo_ll = findViewById(R.id.userInfo_ll);
        userCoins_ll = findViewById(R.id.userCoins_ll);
        iv_noUserHead = findViewById(R.id.iv_noUserHead);
        iv_userHead = findViewById(R.id.iv_userHead);
        iv_userHead.setOnClickListener(this);
        tv_userName = findViewById(R.id.tv_userName);
        tv_userId = findViewById(R.id.tv_userId);
        tv_userCoins = findViewById(R.id.tv_userCoins);
        tv_userScore = findViewById(R.id.tv_userScore);
        tv_userSing= findViewById(R.id.tv_userSing);
        tv_rechargeInstant = findViewById(R.id.tv_rechargeInstant);
        tv_myMessage = findViewById(R.id.tv_myMessage);
        tv_bind_now = findViewById(R.id.tv_bind_now);
        tv_unbind = findViewById(R.id.tv_unbind);
        findViewById(R.id.tv_bind_now).setOnClickListener(this);
        findViewById(R.id.tv_exchange).setOnClickListener(this);
        findViewById(R.id.tv_rechargeInstant).setOnClickListener(this);
        findViewById(R.id.tv_rechargeRecord).setOnClickListener(this);
        findViewById(R.id.tv_consumeRecord).setOnClickListener(this);
        findViewById(R.id.tv_rewardRecord).setOnClickListener(this);
        findViewById(R.id.tv_myComment).setOnClickListener(this);
        findViewById(R.id.ll_myMessage).setOnClickListener(this);
        findViewById(R.id.tv_feedback).setOnClickListener(this);
        findViewById(R.id.tv_setting).setOnClickListener(this);

        findViewById(R.id.ll_head).setOnClickListener(this);
        findViewById(R.id.iv_noUserHead).setOnClickListener(this);
        findViewById(R.id.ll_userCoins).setOnClickListener(this);
        findViewById(R.id.ll_userScore).setOnClickListener(this);
        findViewById(R.id.ll_userSign).setOnClickListener(this);
        // tv_myMessage must be bound before this call, because updateRedPoint changes its padding.
        updateRedPoint();

    }

    public void setBookshelfCallback(ResultListener callback){
        mBookshelfCallback = callback;
    }

    /**
     * With isOpen true, the toolbar scrolls away with the content and comes back on any downward
     * scroll. With false, SCROLL_FLAG_SCROLL is left out, so the toolbar stays fixed.
     */
    private void setToolbarScrollFlags(boolean isOpen){
        if(isOpen){
            AppBarLayout.LayoutParams lp = (AppBarLayout.LayoutParams)mToolbar.getLayoutParams();
            lp.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL |
                    AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
            mToolbar.setLayoutParams(lp);
        }else{
            mToolbar = findViewById(R.id.toolbar);
            AppBarLayout.LayoutParams lp = (AppBarLayout.LayoutParams)mToolbar.getLayoutParams();
            lp.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS_COLLAPSED);
            mToolbar.setLayoutParams(lp);
        }
    }

    /**
     * Any id other than the two tab buttons is ignored; the bookshelf gets fixed-toolbar flags and
     * the mall gets scrolling ones.
     */
    public void selectTab(@IdRes int tabId) {
        switch (tabId){
            case R.id.rb_bookShelf:
                setToolbarScrollFlags(false);
                mViewPager.setCurrentItem(0);
                break;
            case R.id.rb_bookMall:
                setToolbarScrollFlags(true);
                mViewPager.setCurrentItem(1);
                break;
        }
    }

    /**
     * Edit mode turns off pager swiping so the user cannot leave the bookshelf mid-edit, then
     * shows the edit layout with the title "书架整理", a select-all button and a "完成" button that
     * calls setEditMode(false). Click listeners are attached again on every call, replacing the
     * previous ones.
     */
    public void setEditMode(boolean edit) {

        if(actionView == null){
            return;
        }
        RelativeLayout layout = actionView.findViewById(R.id.action_bar_main);
        RelativeLayout editLayout = actionView.findViewById(R.id.action_bar_edit);
        if (edit) {
            mViewPager.setCanScroll(false);
            if(mBookshelfCallback != null){
                mBookshelfCallback.onCode(1);
            }
            StatusBarUtils.setStatusBarColorWithAlpha(this, Color.WHITE, 100);
            mToolbar.setBackgroundResource(R.color.color_white);
            layout.setVisibility(View.GONE);
            editLayout.setVisibility(View.VISIBLE);
            (actionView.findViewById(R.id.iv_return)).setVisibility(View.GONE);
            ((TextView)actionView.findViewById(R.id.tv_title)).setText("书架整理");
            TextView selectAllTV = actionView.findViewById(R.id.tv_left);
            selectAllTV.setText("全选");
            selectAllTV.setVisibility(View.VISIBLE);
            selectAllTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isAllSelected = !isAllSelected;
                    if(mBookshelfCallback != null) {
                        mBookshelfCallback.onSuccess(isAllSelected);
                    }
                }
            });
            TextView rightTV = actionView.findViewById(R.id.tv_right);
            rightTV.setText("完成");
            rightTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setEditMode(false);
                }
            });
        } else {
            // The callback is told before the views are reset, so the bookshelf can leave its edit
            // state first.
            if(mBookshelfCallback != null){
                mBookshelfCallback.onCode(0);
            }
            mViewPager.setCanScroll(true);
            StatusBarUtils.setStatusBarColorWithAlpha(this, Color.WHITE, 100);
            mToolbar.setBackgroundResource(R.color.color_white);
            layout.setVisibility(View.VISIBLE);
            editLayout.setVisibility(View.GONE);
            // Bound again on every exit from edit mode; the first call, from initPager, is what
            // makes rg_main and iv_head non-null.
            rg_main = actionView.findViewById(R.id.rg_main);
            rg_main.setOnCheckedChangeListener(onCheckedChangeListener);
            iv_head = actionView.findViewById(R.id.iv_head);
            iv_head.setOnClickListener(this);
            actionView.findViewById(R.id.iv_search).setOnClickListener(this);

        }
    }

    private RadioGroup.OnCheckedChangeListener onCheckedChangeListener=new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
            selectTab(checkedId);
        }
    };

    /**
     * Keeps the button label in step with a selection state pushed from the bookshelf: "取消" when
     * everything is selected, "全选" otherwise. Like setEditMode, it does nothing before actionView
     * exists.
     */
    public void updateSelectAll(boolean isAllSelected){
        if(actionView == null){
            return;
        }
        this.isAllSelected = isAllSelected;
        if(isAllSelected){
            TextView tv_confirm = ((TextView)actionView.findViewById(R.id.tv_left));
            tv_confirm.setText("取消");
        }else{
            TextView selectAllTV = actionView.findViewById(R.id.tv_left);
            selectAllTV.setText("全选");
            selectAllTV.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Has a side effect: when there is no account it opens the login screen and returns false, so
     * callers only need to gate their navigation on the result.
     */
    protected boolean isLoggedIn() {
        boolean isLoggedIn = AccountManager.getInstance().getAccount() != null;
        if(!isLoggedIn) {
            FastLoginActivity.start(this);
        }
        return isLoggedIn;
    }
    @Override
    public void onClick(View v) {
        // Most entries are gated by isLoggedIn. Settings, binding, the coins, score and sign rows,
        // the drawer toggle and search open without a login check.
        switch (v.getId()) {
            case R.id.iv_head:
                mDrawerLayout.openDrawer(GravityCompat.START);
                break;
            case R.id.iv_search:
                SearchActivity.start(this);
                break;
            case R.id.iv_noUserHead:
                // The result is ignored; the call is only made to open the login screen.
                isLoggedIn();
                break;
            case R.id.iv_userHead:
                if(isLoggedIn()){
                    UserInfoActivity.start(this);
                }
                break;
            case R.id.ll_myMessage:
                if(isLoggedIn()){
                    MyMessageActivity.start(this);
                }
                break;
            case R.id.tv_bind_now:
                BindAccountActivity.start(this);
                break;
            case R.id.tv_my_baoyue:
                if(isLoggedIn()){
                    BaoyueActivity.start(this);
                }
                break;
            case R.id.tv_my_vip:
                if(isLoggedIn()) {
                    OpenVipActivity.launch(this);
                }
                break;

            case R.id.tv_exchange:
                if(isLoggedIn()){
                    ExchangeActivity.start(this);
                }
                break;

            case R.id.tv_rechargeInstant:
                 if(isLoggedIn()){
                     RechargeActivity.start(this);
                 }

                break;
            case R.id.tv_rechargeRecord:
                if(isLoggedIn()){
                    RechargeRecordsActivity.start(this);
                }
                break;
            case R.id.tv_consumeRecord:
                 if(isLoggedIn()){
                     BuyRecordsActivity.start(this);
                 }
                break;
            case R.id.tv_rewardRecord:

                if(isLoggedIn()){
                    RewardRecordsActivity.launch(this);
                }
                break;
            case R.id.tv_myComment:
                if(isLoggedIn()){
                    MyCommentsActivity.start(this);
                }
                break;
            case R.id.tv_feedback:

                if(isLoggedIn()){
                    FeedbackActivity.start(this);
                }
                break;
            case R.id.tv_setting:
                    SettingActivity.start(this);
                break;
            case R.id.ll_userCoins:
                RechargeActivity.start(this);
                break;
            case R.id.ll_userScore:
                MyScoreActivity.start(this);
                break;
            case R.id.ll_userSign:
              new SignDialog(this).show();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the back press first.
        if (mDrawerLayout.isDrawerOpen(Gravity.START | GravityCompat.START)) {
            mDrawerLayout.closeDrawer(Gravity.START | GravityCompat.START);
        } else {
            long newtime = System.currentTimeMillis();
            // The first press only records the time. A second press within 2000 ms exits: a press
            // at 10000 ms and then one at 11500 ms gives a gap of 1500, so super.onBackPressed
            // runs; a gap of 2500 would just store the new time.
            if (newtime - lastPressTime > 2000) {//大于2s
                lastPressTime = newtime;
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * FragmentPagerAdapter calls getItem only when no fragment exists yet for a position, so each
     * page is created once per FragmentManager. Positions other than 0 and 1 yield null.
     */
    private class MainPagerAdapter extends FragmentPagerAdapter {
        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return BookShelfFragment.newInstance();
                case 1:
                    return BookMallFragment.newInstance();
            }
            return null;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    // Fixed titles for the two pages; any other position gets an empty string.
                    return "ewrw";
                case 1:
                    return "werwer";
            }
            return "";
        }
    }
    private void updateRedPoint() {
        // An unread count above zero shows the red dot and narrows the message label's left
        // padding to 12dp so the dot fits; otherwise the dot is hidden and the padding is 16dp.
        if (UserMessageDao.getInstance(this).countUnread() > 0) {
            findViewById(R.id.view_red_point).setVisibility(View.VISIBLE);
            tv_myMessage.setPadding(DensityUtils.dp2px(this, 12f), 0, 0, 0);
        } else {
            findViewById(R.id.view_red_point).setVisibility(View.GONE);
            tv_myMessage.setPadding(DensityUtils.dp2px(this, 16f), 0, 0, 0);
        }

    }
    private void refreshUserInfo() {
        Account account = AccountManager.getInstance().getAccount();
         // With no account, both avatars fall back to the default image, the info and coin rows
         // are hidden, and the recharge button reads "立即登录" instead of "立即充值".
         if (account != null) {
            showAccount(account);//已经登陆
        } else {
            iv_userHead.setIsCircleBorder(false);
            iv_userHead.setImageResource(R.drawable.icon_user_default_head);
            iv_head.setIsCircleBorder(false);
            iv_head.setImageResource(R.drawable.icon_user_default_head);
            userInfo_ll.setVisibility(View.GONE);
            userCoins_ll.setVisibility(View.GONE);
            iv_noUserHead.setVisibility(View.VISIBLE);
            tv_rechargeInstant.setText("立即登录");
        }
    }

    private void showAccount(Account account) {
        userInfo_ll.setVisibility(View.VISIBLE);
        userCoins_ll.setVisibility(View.VISIBLE);
        iv_noUserHead.setVisibility(View.GONE);
        tv_rechargeInstant.setText("立即充值");
        tv_userId.setText("ID: " + account.getUserId());
        // Display name fallback order is nickname, then account name, then mobile number.
        if (!StringUtils.isBlank(account.getNickname())) {
            tv_userName.setText(account.getNickname());
        } else if (!StringUtils.isBlank(account.getAccount())) {
            tv_userName.setText(account.getAccount());
        } else {
            tv_userName.setText(account.getMobile());
        }

        // Accounts with source "24" and no mobile number show the bind prompts and put the user ID
        // in the name field. With a mobile number, the prompts are hidden and the name uses the
        // same fallback as above.
        if ("24".equals(account.getSource())) {
            if (StringUtils.isBlank(account.getMobile())) {
                // 未绑定手机号
                tv_unbind.setVisibility(View.VISIBLE);
                tv_bind_now.setVisibility(View.VISIBLE);
                tv_userId.setVisibility(View.GONE);
                tv_userName.setText("ID: " + account.getUserId());
            } else {
                // 已绑定手机号
                tv_unbind.setVisibility(View.GONE);
                tv_bind_now.setVisibility(View.GONE);
                tv_userId.setVisibility(View.VISIBLE);
                if (!StringUtils.isBlank(account.getNickname())) {
                    tv_userName.setText(account.getNickname());
                } else if (!StringUtils.isBlank(account.getAccount())) {
                    tv_userName.setText(account.getAccount());
                } else {
                    tv_userName.setText(account.getMobile());
                }

            }
        } else {
            tv_bind_now.setVisibility(View.GONE);
            tv_unbind.setVisibility(View.GONE);
            tv_userId.setVisibility(View.VISIBLE);
            tv_userName.setVisibility(View.VISIBLE);
        }
        tv_userScore.setText(String.valueOf(account.getScore()));
        tv_userSing.setText(String.valueOf(account.getSigninNum()));
        // A null balance is shown as "0"; the receiver applies the same rule.
        if (account.getBalance() != null) {
            tv_userCoins.setText(account.getBalance());
        } else {
            tv_userCoins.setText("0");
        }
        // A non-null photo URL loads into both the action-bar avatar and the drawer avatar, with
        // the default head as placeholder; otherwise both show the default without a circle
        // border.
        if(account.getPhotoUrl() != null){
            iv_head.setIsCircleBorder(true);
            com.android.image.imageloader.ImageLoader.with(this).load(account.getPhotoUrl()).asBitmap().placeholder(R.drawable.icon_user_default_head).into(iv_head);
            iv_userHead.setIsCircleBorder(true);
            com.android.image.imageloader.ImageLoader.with(this).load(account.getPhotoUrl()).asBitmap().placeholder(R.drawable.icon_user_default_head).into(iv_userHead);
        }else{
            iv_userHead.setIsCircleBorder(false);
            iv_userHead.setImageResource(R.drawable.icon_user_default_head);
            iv_head.setIsCircleBorder(false);
            iv_head.setImageResource(R.drawable.icon_user_default_head);
        }

    }
    /**
     * Handles the three actions registered in onCreate. "update_info" redraws the whole drawer,
     * "yuebi_changed" updates only the coin, score and sign counts, and "NEW_MESSAGE" re-checks
     * the unread dot.
     */
    protected class MainReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Null intents and null actions are ignored.
            if (intent != null) {
                String aciton = intent.getAction();
                if (aciton != null) {
                    if (aciton.equals("update_info")) {
                        // 用户信息更新了
                        Logger.d("xzy", "main_up");
                        refreshUserInfo();
                    } else if ("yuebi_changed".equals(aciton)) {
                        // 阅币变化了
                        Account account = AccountManager.getInstance().getAccount();
                        // When no account is loaded, nothing is updated and the old values stay on
                        // screen.
                        if (account != null) {
                            tv_userCoins.setText(account.getBalance() != null ? account.getBalance() : "0");
                            tv_userScore.setText(String.valueOf(account.getScore()));
                            tv_userSing.setText(String.valueOf(account.getSigninNum()));
                        }
                    } else if ("NEW_MESSAGE".equals(aciton)) {
                              updateRedPoint();
                    }
                }
            }
        }
    }
    }
