/*
 * Checks the reward, flower and monthly-ticket screens for one book against a stub server that
 * refuses payment until setPaid(true). Each test starts logged in with a balance of 120. screen()
 * opens any of the three screens with the same BookInfo in its intent. waitResult checks what a
 * paid screen hands back: it finishes with RESULT_OK, returns the count in addCount, and a
 * yuebi_changed broadcast has been sent. The balance decides whether a screen asks for a recharge
 * first.
 */
package com.quavivex.android.ILYReader.activity;

import static com.quavivex.android.ILYReader.activity.Screens.follow;
import static com.quavivex.android.ILYReader.activity.Screens.tap;
import static com.quavivex.android.ILYReader.activity.Screens.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.RadioButton;
import android.widget.TextView;

import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.base.App;
import com.quavivex.android.ILYReader.bean.BookInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import bookmark.Wait;
import server.StubServer;
import user.AccountManager;

/** Reward, flowers and monthly tickets: over the balance they ask for a recharge; unpaid the server refuses; paid they return the count. */
@RunWith(RobolectricTestRunner.class)
public class RewardsTest {
    private StubServer server;

    @Before
    public void open() {
        server = StubServer.start();
        Screens.login(true);
        // 120 covers a 100 reward and the 40 flower total, but the ticket screen still asks for a
        // recharge at this balance; that test later raises it to 5000.
        AccountManager.getInstance().getAccount().setBalance(120);
    }

    @After
    public void close() {
        server.stop();
    }

    private static <T extends Activity> T screen(Class<T> type) {
        BookInfo book = new BookInfo();
        // Each screen reads its book from the BookInfo extra; the name reappears in the confirm
        // dialog title and in the records list.
        book.bookId = 1001;
        book.bookName = "山河远行";
        return Robolectric.buildActivity(type, new Intent(App.getInstance(), type).putExtra("BookInfo", book)).setup().get();
    }

    private static void waitResult(Activity a, int count) {
        // A screen finishes only after a paid request goes through, so the result is read only
        // after that.
        Wait.until(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // A missing addCount extra reads as 0, which fails the count check.
        assertEquals(count, shadowOf(a).getResultIntent().getIntExtra("addCount", 0));
        // Any yuebi_changed broadcast sent so far in the test counts, including earlier ones.
        assertTrue(shadowOf(App.getInstance()).getBroadcastIntents().stream().anyMatch(i -> "yuebi_changed".equals(i.getAction())));
    }

    @Test
    public void rewardIsRefusedUnpaidAndPassesPaid() {
        RewardActivity reward = screen(RewardActivity.class);
        // Shows the balance set in open().
        assertEquals("120乐豆", ((TextView) reward.findViewById(R.id.tv_balance)).getText().toString());
        ((RadioButton) reward.findViewById(R.id.rb_yuebi100)).setChecked(true);
        // The first tap only opens a confirm dialog titled with the book name; the dialog's own
        // tv_reward button sends the request.
        tap(reward, R.id.tv_reward);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("打赏《山河远行》", ((TextView) confirm.findViewById(R.id.tv_title)).getText().toString());
        confirm.findViewById(R.id.tv_reward).performClick();
        // While unpaid the server refuses: the dialog closes but the screen stays open.
        Wait.until(() -> !confirm.isShowing());
        assertFalse(reward.isFinishing());

        server.setPaid(true);
        tap(reward, R.id.tv_reward);
        // The second try opens a new dialog, so the latest dialog is fetched again.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_reward).performClick();
        waitResult(reward, 100);
        // 120 minus the 100 chosen gives 20.
        assertEquals(20, AccountManager.getInstance().getAccount().getIntBalance());
        // the reward heads the records, under this month
        RewardRecordsActivity records = Robolectric.buildActivity(RewardRecordsActivity.class).setup().get();
        // A new record is grouped under a current-month header, so row 0 reads the this-month
        // label instead of a month number.
        Wait.until(() -> "本月".equals(RecordsAndMessagesTest.rowText(RecordsAndMessagesTest.currentList(records), 0, R.id.tv_section)));
        assertEquals("山河远行", RecordsAndMessagesTest.rowText(RecordsAndMessagesTest.currentList(records), 1, R.id.tv_name));
    }

    @Test
    public void flowersAndTicketsAskForARechargeOverTheBalance() {
        MonthlyActivity monthly = screen(MonthlyActivity.class);
        tap(monthly, R.id.tv_confirm);
        Dialog recharge = ShadowDialog.getLatestDialog();
        // At 120 the ticket screen opens a recharge dialog instead of sending a request; its
        // button leads to RechargeActivity.
        assertEquals(monthly.getString(R.string.monthlyRecharge), ((TextView) recharge.findViewById(R.id.tv_yuebi)).getText().toString());
        recharge.findViewById(R.id.tv_reward).performClick();
        follow(monthly, RechargeActivity.class);

        FlowerActivity flower = screen(FlowerActivity.class);
        tap(flower, R.id.iv_add);
        // One tap on the add button makes the total 40.
        assertEquals("40乐豆", ((TextView) flower.findViewById(R.id.tv_total)).getText().toString());
        tap(flower, R.id.tv_confirm);
        // With the server still unpaid, confirming shows this toast and the screen stays open;
        // once paid, the same confirm returns 2 flowers.
        waitToast("乐豆不足,请充值");
        server.setPaid(true);
        tap(flower, R.id.tv_confirm);
        waitResult(flower, 2);

        // 5000 is enough for a ticket, so no recharge dialog appears and the paid request returns
        // a count of 1.
        AccountManager.getInstance().getAccount().setBalance(5000);
        MonthlyActivity paid = screen(MonthlyActivity.class);
        tap(paid, R.id.tv_confirm);
        waitResult(paid, 1);
    }
}
