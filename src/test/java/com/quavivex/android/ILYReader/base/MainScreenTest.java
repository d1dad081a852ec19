/*
 * Drives MainActivity end to end against a StubServer. Each test starts the server fresh after
 * resetting shared singletons and stops it afterwards. The tests check the bottom tabs and pager,
 * the search button, and the side drawer for signed-out and signed-in users. They also check how
 * the drawer reacts to account and message broadcasts, the update dialog that depends on the
 * server's version number, and push registration controlled by a preference. The helpers save an
 * account before launch, build and idle the activity, read a TextView's text, and return the next
 * started activity's class name.
 */
package com.quavivex.android.ILYReader.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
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
import com.quavivex.android.ILYReader.activity.RechargeActivity;
import com.quavivex.android.ILYReader.activity.RechargeRecordsActivity;
import com.quavivex.android.ILYReader.activity.RewardRecordsActivity;
import com.quavivex.android.ILYReader.activity.UserInfoActivity;
import com.quavivex.android.ILYReader.activity.OpenVipActivity;
import com.quavivex.android.ILYReader.activity.SearchActivity;
import com.quavivex.android.ILYReader.activity.SettingActivity;
import com.quavivex.android.ILYReader.bean.Account;
import com.quavivex.android.ILYReader.bean.MyMessageBean;

import app.util.PreferenceUtils;
import bookmark.Singletons;
import bookmark.UserMessageDao;
import bookmark.Wait;
import dialog.AppUpdateDialog;
import dialog.SignDialog;
import server.StubServer;
import user.AccountManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * A new server is made for each test; the update test edits its data through reflection.
     */
    private StubServer server;

    @Before
    public void setUp() {
        Singletons.reset();
        server = StubServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** 以服务器上的帐户登录 */
    static Account login() {
        // The account is saved through AccountManager before start, so MainActivity sees a
        // logged-in user from creation. The drawer test expects these exact values for name, id,
        // coins and score.
        Account account = new Account();
        account.setUserId("10001");
        account.setNickname("读书人");
        account.setBalance(120);
        account.setScore(30);
        AccountManager.getInstance().saveAccount(account);
        return account;
    }

    static MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling once runs the work the activity posted during setup, such as the switch to the
        // mall tab, before any test looks at it.
        ShadowLooper.idleMainLooper();
        return main;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static String next(MainActivity main) {
        // 跳过权限请求之类没有目标界面的 Intent
        Intent intent;
        // Keeps pulling from the started-activity queue until it finds an intent with a component.
        // It returns null once the queue runs out.
        do {
            intent = shadowOf(main).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void tabsSwitchPagesSearchOpensAndHeadOpensTheDrawer() {
        MainActivity main = start();
        ViewPager pager = main.findViewById(R.id.main_vp);
        // 启动后切到书城
        assertEquals(1, pager.getCurrentItem());
        main.findViewById(R.id.rb_bookShelf).performClick();
        assertEquals(0, pager.getCurrentItem());
        // Moving the pager back to page 1 must check the mall tab, so tabs and pages stay in step
        // both ways.
        pager.setCurrentItem(1);
        assertTrue(((RadioButton) main.findViewById(R.id.rb_bookMall)).isChecked());

        main.findViewById(R.id.iv_search).performClick();
        assertEquals(SearchActivity.class.getName(), next(main));

        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        main.findViewById(R.id.iv_head).performClick();
        // The drawer opens by animation. The loop advances time in 50 ms steps and calls
        // computeScroll to move it, stopping after 20 rounds, which is one second.
        for (int i = 0; i < 20 && !drawer.isDrawerOpen(GravityCompat.START); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // With the drawer open, back is expected not to finish the activity.
        main.onBackPressed();
        assertFalse(main.isFinishing());
    }

    @Test
    public void drawerLoggedOutOffersLoginAndOpensSettings() {
        MainActivity main = start();
        // Signed out, the user block is hidden and the recharge entry reads as a login prompt. The
        // vip entry then leads to FastLoginActivity rather than its own screen.
        assertEquals(View.GONE, main.findViewById(R.id.userInfo_ll).getVisibility());
        assertEquals("立即登录", text(main, R.id.tv_rechargeInstant));
        main.findViewById(R.id.tv_my_vip).performClick();
        assertEquals(FastLoginActivity.class.getName(), next(main));
        main.findViewById(R.id.tv_setting).performClick();
        assertEquals(SettingActivity.class.getName(), next(main));
    }

    @Test
    public void drawerShowsTheAccountAndFollowsItsBroadcasts() {
        Account account = login();
        MainActivity main = start();
        // The drawer fills in later, so Wait.until polls for the nickname before the other fields
        // are read.
        Wait.until(() -> "读书人".equals(text(main, R.id.tv_userName)));
        assertEquals("ID: 10001", text(main, R.id.tv_userId));
        assertEquals("立即充值", text(main, R.id.tv_rechargeInstant));
        assertEquals("120", text(main, R.id.tv_userCoins));
        assertEquals("30", text(main, R.id.tv_userScore));
        assertEquals(View.GONE, main.findViewById(R.id.view_red_point).getVisibility());
        // 抽屉的每一项打开各自的界面
        int[] ids = {R.id.iv_userHead, R.id.ll_myMessage, R.id.tv_bind_now, R.id.tv_my_baoyue, R.id.tv_my_vip,
                R.id.tv_exchange, R.id.tv_rechargeInstant, R.id.tv_rechargeRecord, R.id.tv_consumeRecord,
                R.id.tv_rewardRecord, R.id.tv_myComment, R.id.tv_feedback, R.id.ll_userCoins, R.id.ll_userScore};
        // The two arrays pair by index: ids[i] is tapped and screens[i] must be the next activity
        // started. Both the recharge entry and the coins entry lead to RechargeActivity.
        Class<?>[] screens = {UserInfoActivity.class, MyMessageActivity.class, BindAccountActivity.class,
                BaoyueActivity.class, OpenVipActivity.class, ExchangeActivity.class, RechargeActivity.class,
                RechargeRecordsActivity.class, BuyRecordsActivity.class, RewardRecordsActivity.class,
                MyCommentsActivity.class, FeedbackActivity.class, RechargeActivity.class, MyScoreActivity.class};
        for (int i = 0; i < ids.length; i++) {
            main.findViewById(ids[i]).performClick();
            assertEquals(screens[i].getName(), next(main));
        }
        // Sign-in opens a SignDialog instead of starting a screen.
        main.findViewById(R.id.ll_userSign).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof SignDialog);

        // The balance is changed on the stored account directly. The "yuebi_changed" broadcast
        // then makes the drawer show 80 once the looper has run.
        AccountManager.getInstance().getAccount().setBalance(80);
        main.sendBroadcast(new Intent("yuebi_changed"));
        ShadowLooper.idleMainLooper();
        assertEquals("80", text(main, R.id.tv_userCoins));

        // A message for this user in the local store, followed by the "NEW_MESSAGE" broadcast, is
        // expected to show the red dot.
        MyMessageBean msg = new MyMessageBean();
        msg.userId = "10001";
        msg.msgTitle = "新书上架";
        UserMessageDao.getInstance(main).insert(msg);
        main.sendBroadcast(new Intent("NEW_MESSAGE"));
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, main.findViewById(R.id.view_red_point).getVisibility());

        // After the account is cleared, "update_info" is expected to hide the user block again.
        AccountManager.getInstance().clearAccount();
        main.sendBroadcast(new Intent("update_info"));
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, main.findViewById(R.id.userInfo_ll).getVisibility());
    }

    @Test
    public void updateDialogShowsOnlyWhenTheServerVersionIsNewer() throws Exception {
        // 服务器版本与本地相同：不提示
        start();
        // Polls for a full second of wall-clock time, because this check is that no dialog appears
        // and there is no event to wait for.
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
        }
        assertFalse(ShadowDialog.getLatestDialog() instanceof AppUpdateDialog);

        // The server keeps its responses in a private JsonObject field named data. Setting the
        // update entry's versionNum to 2 makes the next launch see a newer version.
        Field data = StubServer.class.getDeclaredField("data");
        data.setAccessible(true);
        ((JsonObject) data.get(server)).getAsJsonObject("update").addProperty("versionNum", 2);
        start();
        Wait.until(() -> ShadowDialog.getLatestDialog() instanceof AppUpdateDialog);
        AppUpdateDialog dialog = (AppUpdateDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // 服务器上没有安装包：下载失败后按钮回来
        dialog.findViewById(R.id.tv_update).performClick();
        View bottom = dialog.findViewById(R.id.ll_bottom);
        // Right after the tap, the bottom buttons are already hidden; the wait then covers the
        // failed download.
        assertEquals(View.GONE, bottom.getVisibility());
        Wait.until(() -> bottom.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, dialog.findViewById(R.id.pb_download).getVisibility());
    }

    @Test
    public void pushIsRegisteredUnlessSwitchedOff() {
        start();
        // Push calls are seen through log lines tagged "XGPushManager". The log is cleared before
        // the second start so earlier entries don't count.
        assertTrue(logged("registerPush"));
        ShadowLog.clear();
        // With "PUSH_MSG_PATH" false, the next launch must log unregisterPush and no registerPush.
        PreferenceUtils.putPreference(RuntimeEnvironment.getApplication(), "PUSH_MSG_PATH", false);
        start();
        assertTrue(logged("unregisterPush"));
        assertFalse(logged("registerPush"));
    }

    /**
     * Returns true if any entry under the push tag starts with the given prefix, and false
     * otherwise.
     */
    private static boolean logged(String prefix) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("XGPushManager")) {
            if (item.msg.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
