/*
 * Exercises the payment screens end to end under Robolectric: each test starts StubServer, logs in
 * and sets the saved balance to 120, then drives recharge, the record lists, the VIP centre,
 * package pay, phone-bill pay and unsubscribe. Payment outcomes are chosen through static switches
 * on PayTask and WXAPIFactory, and through server.setPaid. @After puts both switches back to the
 * values under which the unpaid flows fail. Helpers force a full list layout, advance the main
 * looper clock, follow the WeChat entry screen and scan sent broadcasts for pay_complete results.
 */
package com.quavivex.android.ILYReader.activity;

import static com.quavivex.android.ILYReader.activity.Screens.follow;
import static com.quavivex.android.ILYReader.activity.Screens.tap;
import static com.quavivex.android.ILYReader.activity.Screens.type;
import static com.quavivex.android.ILYReader.activity.Screens.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.bean.Account;
import com.quavivex.android.ILYReader.reader.ZYPayWebViewActivity;
import com.quavivex.android.ILYReader.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import bookmark.Wait;
import dialog.UnsubscribeDialog;
import server.StubServer;
import user.AccountManager;

/** Recharge, records, VIP centre and pay, package pay and the phone-bill web page, with the server and billing stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
    private StubServer server;

    @Before
    public void open() {
        server = StubServer.start();
        Screens.login(true);
        // The balance is written back through saveAccount, so every screen starts from 120, and
        // the paid test's totals are traced from that value.
        Account account = AccountManager.getInstance().getAccount();
        account.setBalance(120);
        AccountManager.getInstance().saveAccount(account);
    }

    @After
    public void close() {
        // Both switches are static and outlive a test, so they are reset after every test to the
        // values the unpaid tests expect, whatever the test set.
        PayTask.setResultStatus("6001");
        WXAPIFactory.setErrCode(-2);
        server.stop();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.findViewById(android.R.id.content), id);
    }

    /** Lays the list out tall enough for every row and returns the row at {@code position}. */
    private static View row(RecyclerView list, int position) {
        // Measuring exactly 720 by 4000 px and laying the list out gives every row in these tests
        // a view holder; laying out also binds the rows it reaches, which is how the package
        // detail's last row asks for more.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void idle(long millis) {
        // Advances the paused main looper by the given time and runs the posted work that is due
        // by then; idle(0) runs only work that is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** WeChat answers by starting the app's pay entry screen; it broadcasts the answer and closes. */
    private static void answerWechat(Activity from) {
        // Waits until the pay call has queued the entry screen's start; follow then builds that
        // screen, which must finish by itself once it has broadcast.
        Wait.until(() -> shadowOf(from).peekNextStartedActivity() != null);
        WXPayEntryActivity entry = follow(from, WXPayEntryActivity.class);
        assertTrue(entry.isFinishing());
    }

    private static boolean broadcastPayComplete(int result) {
        // Searches every broadcast the application has sent; a missing result extra defaults to
        // -1, so it matches neither 0 nor 1.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("pay_complete".equals(sent.getAction()) && sent.getIntExtra("result", -1) == result) {
                return true;
            }
        }
        return false;
    }

    private View openCombo(RechargeActivity recharge, int position) {
        RecyclerView combos = (RecyclerView) recharge.findViewById(R.id.recycler_view);
        // Waits for the server's three combos before clicking, because the row lookup needs a
        // filled adapter; the returned view is the popup the click opened.
        Wait.until(() -> combos.getAdapter() != null && combos.getAdapter().getItemCount() == 3);
        row(combos, position).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    @Test
    public void rechargeCombosOtherComboAndUnpaidPayWays() {
        RechargeActivity recharge = Robolectric.buildActivity(RechargeActivity.class).setup().get();
        assertEquals("读书人", text(recharge, R.id.tv_userName));
        assertEquals("阅币余额：120", text(recharge, R.id.tv_balance));
        RecyclerView combos = (RecyclerView) recharge.findViewById(R.id.recycler_view);
        // Combo 1 shows 3000 coins with a gift of 300 at a price of 30, and the popup repeats the
        // coins and formats the total as 30.00元.
        View popup = openCombo(recharge, 1);
        View second = row(combos, 1);
        assertEquals("3000", text(second, R.id.tv_ledou));
        assertEquals("+300", text(second, R.id.tv_ledou_gift));
        assertEquals("售价：30元", text(second, R.id.tv_price));
        assertEquals("3000", text(popup, R.id.tv_yuebi));
        assertEquals("30.00元", text(popup, R.id.tv_total));
        assertFalse(popup.findViewById(R.id.tv_confirm).isEnabled());

        // 其他套餐: pick the 10000 combo in the list dialog; closing it rebinds the popup
        popup.findViewById(R.id.rl_change).performClick();
        RecyclerView others = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
        // The list dialog marks the combo currently chosen, row 1; clicking row 2 moves the mark,
        // so row 1 loses it.
        assertEquals(View.VISIBLE, row(others, 1).findViewById(R.id.iv_select).getVisibility());
        row(others, 2).performClick();
        assertEquals(View.INVISIBLE, row(others, 1).findViewById(R.id.iv_select).getVisibility());
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_return).performClick();
        // idle(0) runs the work posted when the dialog closes, after which the popup has been
        // rebound to combo 2: 10000 coins for 100.00元.
        idle(0);
        assertEquals("10000", text(popup, R.id.tv_yuebi));
        assertEquals("100.00元", text(popup, R.id.tv_total));

        // Alipay answers cancelled: the screen says so, nothing is credited
        ((RadioButton) popup.findViewById(R.id.rb_aliPay)).setChecked(true);
        popup.findViewById(R.id.tv_confirm).performClick();
        waitToast("支付失败");
        // A cancelled Alipay answer is still broadcast as pay_complete with result 0; after 2.5 s
        // of looper time the balance remains 120.
        assertTrue(broadcastPayComplete(0));
        idle(2500);
        assertEquals("阅币余额：120", text(recharge, R.id.tv_balance));

        // WeChat answers cancelled
        popup = openCombo(recharge, 0);
        ((RadioButton) popup.findViewById(R.id.rb_wechatPay)).setChecked(true);
        popup.findViewById(R.id.tv_confirm).performClick();
        answerWechat(recharge);
        assertFalse(broadcastPayComplete(1));

        // 阅币说明 and 话费支付
        tap(recharge, R.id.tv_yuebi);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_close).performClick();
        recharge.findViewById(R.id.tv_right).performClick();
        Intent page = shadowOf(recharge).getNextStartedActivity();
        assertEquals(ThirdUrlActivity.class.getName(), page.getComponent().getClassName());
    }

    @Test
    public void paidRechargeCreditsTheBalanceByEachPayWay() {
        // With setPaid(true) and success answers, each of the three orders credits combo 0, 600
        // coins per order: the balance goes 120, 720, 1320, 1920.
        server.setPaid(true);
        RechargeActivity recharge = Robolectric.buildActivity(RechargeActivity.class).setup().get();

        PayTask.setResultStatus("9000");
        View popup = openCombo(recharge, 0);
        ((RadioButton) popup.findViewById(R.id.rb_aliPay)).setChecked(true);
        popup.findViewById(R.id.tv_confirm).performClick();
        waitToast("支付成功");
        // The 2.5 s idle lets delayed work after success run; Wait.until then polls until the
        // balance text shows 120 + 600 = 720.
        idle(2500);
        Wait.until(() -> text(recharge, R.id.tv_balance).equals("阅币余额：720"));

        WXAPIFactory.setErrCode(0);
        popup = openCombo(recharge, 0);
        ((RadioButton) popup.findViewById(R.id.rb_wechatPay)).setChecked(true);
        popup.findViewById(R.id.tv_confirm).performClick();
        answerWechat(recharge);
        idle(2500);
        Wait.until(() -> text(recharge, R.id.tv_balance).equals("阅币余额：1320"));

        // 银联: the order is paid once its status query says so
        ShadowToast.reset();
        popup = openCombo(recharge, 0);
        ((RadioButton) popup.findViewById(R.id.rb_unionPay)).setChecked(true);
        popup.findViewById(R.id.tv_confirm).performClick();
        waitToast("支付成功");
        idle(2500);
        Wait.until(() -> text(recharge, R.id.tv_balance).equals("阅币余额：1920"));

        // the records list the new recharges, newest first
        RechargeRecordsActivity records = Robolectric.buildActivity(RechargeRecordsActivity.class).setup().get();
        RecyclerView list = (RecyclerView) records.findViewById(R.id.rv_base);
        // More than five rows, because the three new records join the header, the section rows and
        // the earlier records.
        Wait.until(() -> list.getAdapter().getItemCount() > 5);
        assertEquals("阅币余额：1920", text(row(list, 0), R.id.tv_balance));
        assertEquals("本月", text(row(list, 1), R.id.tv_section));
        assertEquals("银联", text(row(list, 2), R.id.tv_payWay));
        // The union-pay record shows 6.0, which is combo 0's price: at 30 for 3000 coins, 600
        // coins cost 6.
        assertEquals("6.0", text(row(list, 2), R.id.tv_count));
        assertEquals("微信", text(row(list, 3), R.id.tv_payWay));
        assertEquals("支付宝", text(row(list, 4), R.id.tv_payWay));
    }

    @Test
    public void rechargeAndPurchaseRecordsGroupedByMonth() {
        RechargeRecordsActivity records = Robolectric.buildActivity(RechargeRecordsActivity.class).setup().get();
        RecyclerView list = (RecyclerView) records.findViewById(R.id.rv_base);
        // With no new payments there are five rows: the header, then a section row and a record
        // for each of two months.
        Wait.until(() -> list.getAdapter().getItemCount() == 5);
        assertEquals("读书人", text(row(list, 0), R.id.tv_userName));
        // 本月 when the tests run in December
        assertTrue(Arrays.asList("12月", "本月").contains(text(row(list, 1), R.id.tv_section)));
        assertEquals("支付宝", text(row(list, 2), R.id.tv_payWay));
        assertEquals("2026-12-05 18:40:00", text(row(list, 2), R.id.tv_time));
        assertTrue(Arrays.asList("11月", "本月").contains(text(row(list, 3), R.id.tv_section)));
        assertEquals("微信", text(row(list, 4), R.id.tv_payWay));
        row(list, 0).findViewById(R.id.tv_recharge).performClick();
        assertEquals(RechargeActivity.class.getName(), shadowOf(records).getNextStartedActivity().getComponent().getClassName());

        BuyRecordsActivity bought = Robolectric.buildActivity(BuyRecordsActivity.class).setup().get();
        RecyclerView orders = (RecyclerView) bought.findViewById(R.id.rv_base);
        // The purchase list has two rows, and row 1 is an order showing a count of 10.
        Wait.until(() -> orders.getAdapter().getItemCount() == 2);
        assertEquals("星海信使", text(row(orders, 1), R.id.tv_payWay));
        assertEquals("10", text(row(orders, 1), R.id.tv_count));
        assertEquals("乐豆", text(row(orders, 1), R.id.tv_tag));
    }

    private static LinearLayout packages(OpenVipActivity vip) {
        LinearLayout content = (LinearLayout) vip.findViewById(R.id.ly_content);
        // The three VIP packages are added as children of ly_content once the server answers, so
        // the wait is on the child count.
        Wait.until(() -> content.getChildCount() == 3);
        return content;
    }

    @Test
    public void vipCentreAndVipPay() {
        OpenVipActivity vip = Robolectric.buildActivity(OpenVipActivity.class).setup().get();
        LinearLayout content = packages(vip);
        assertEquals("开通VIP会员，全站海量书籍在线免费读", text(vip, R.id.tv_end_date));
        assertEquals("一个月", text(content.getChildAt(0), R.id.tv_names));
        assertEquals("开通", text(content.getChildAt(0), R.id.tv_open_xufei));

        content.getChildAt(0).findViewById(R.id.tv_open_xufei).performClick();
        PayActivity pay = follow(vip, PayActivity.class);
        // The first package opens PayActivity with an amount of 15 and the VIP description, and
        // the phone-bill option is hidden for this order.
        assertEquals("15", text(pay, R.id.tv_money));
        assertEquals("VIP订购", text(pay, R.id.tv_desc));
        assertEquals(View.GONE, pay.findViewById(R.id.rb_china_mobile).getVisibility());
        ((RadioButton) pay.findViewById(R.id.rb_aliPay)).setChecked(true);
        tap(pay, R.id.tv_ok);
        waitToast("支付失败");
        // A failed payment leaves the pay screen open so another way can be tried; the cancelled
        // WeChat answer below does the same.
        assertFalse(pay.isFinishing());

        ((RadioButton) pay.findViewById(R.id.rb_wechatPay)).setChecked(true);
        tap(pay, R.id.tv_ok);
        answerWechat(pay);
        assertFalse(pay.isFinishing());

        server.setPaid(true);
        PayTask.setResultStatus("9000");
        ((RadioButton) pay.findViewById(R.id.rb_aliPay)).setChecked(true);
        tap(pay, R.id.tv_ok);
        waitToast("支付成功");
        // Success finishes the pay screen, and the VIP centre refreshes its status text and turns
        // the first package's button from open to renew.
        assertTrue(pay.isFinishing());
        Wait.until(() -> text(vip, R.id.tv_end_date).equals("您的会员于2099年12月31日到期"));
        Wait.until(() -> text(packages(vip).getChildAt(0), R.id.tv_open_xufei).equals("续费"));
    }

    private static PayActivity packagePay(String subjectId, String name, String price) {
        // The package extras are put in directly, in the form the package detail passes them.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayActivity.class)
                .putExtra("subjectId", subjectId).putExtra("subjectName", name).putExtra("price", price);
        return Robolectric.buildActivity(PayActivity.class, intent).setup().get();
    }

    @Test
    public void packagePayByWechatAndAlipay() {
        PayActivity pay = packagePay("300001", "畅读包月", "5");
        ((RadioButton) pay.findViewById(R.id.rb_aliPay)).setChecked(true);
        tap(pay, R.id.tv_ok);
        waitToast("支付失败");
        assertFalse(pay.isFinishing());

        server.setPaid(true);
        WXAPIFactory.setErrCode(0);
        ((RadioButton) pay.findViewById(R.id.rb_wechatPay)).setChecked(true);
        tap(pay, R.id.tv_ok);
        answerWechat(pay);
        // On a paid order, a WeChat answer with error code 0 is broadcast with result 1 and closes
        // the pay screen.
        assertTrue(broadcastPayComplete(1));
        assertTrue(pay.isFinishing());
    }

    /** Pays by phone bill: the order opens the web page, whose success page closes it; then the order is polled. */
    private static void payByPhoneBill(PayActivity pay) {
        type(pay, R.id.et_unionPay, "13800000001");
        tap(pay, R.id.tv_ok);
        Wait.until(() -> shadowOf(pay).peekNextStartedActivity() != null);
        Intent web = shadowOf(pay).getNextStartedActivity();
        // The order opens a web page whose URL carries the order id as a query parameter.
        assertTrue(web.getStringExtra("EXTRA_NAME_WEB_URL").contains("/rate/index.html?orderId="));
        ZYPayWebViewActivity page = Robolectric.buildActivity(ZYPayWebViewActivity.class, web).setup().get();
        // The page's WebView is the first child of activity_content_lay2; sending the success URL
        // through its client must finish the page with RESULT_OK.
        WebView view = (WebView) ((ViewGroup) page.findViewById(R.id.activity_content_lay2)).getChildAt(0);
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://pay.example/showSuccPage?orderId=1");
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        // The page's result is handed back to the pay screen with the same intent, and the pay
        // screen then polls the order.
        shadowOf(pay).receiveResult(web, Activity.RESULT_OK, null);
    }

    @Test
    public void phoneBillPayOpensTheWebPageAndPollsTheOrder() {
        PayActivity pay = packagePay("100100", "沃音乐包月", "10");
        // Package 100100 is paid by phone bill: the phone field is shown and Alipay is hidden.
        assertEquals(View.VISIBLE, pay.findViewById(R.id.et_unionPay).getVisibility());
        assertEquals(View.GONE, pay.findViewById(R.id.rb_aliPay).getVisibility());
        // A three-digit number is refused with the invalid-number toast.
        type(pay, R.id.et_unionPay, "123");
        tap(pay, R.id.tv_ok);
        assertEquals("手机号码输入有误，请重新输入", ShadowToast.getTextOfLatestToast());

        server.setPaid(true);
        payByPhoneBill(pay);
        // Polling the paid order ends with the trade-success toast and a pay_complete result of 1,
        // and the pay screen closes.
        Wait.until(() -> "交易成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(broadcastPayComplete(1));
        assertTrue(pay.isFinishing());
    }

    private static BaoyueDetailActivity packageDetail() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BaoyueDetailActivity.class)
                .putExtra("subjectName", "沃音乐包月").putExtra("subjectId", "100100");
        BaoyueDetailActivity detail = Robolectric.buildActivity(BaoyueDetailActivity.class, intent).setup().get();
        RecyclerView list = (RecyclerView) detail.findViewById(R.id.rv_base);
        // Eleven items are the header plus a first full page of ten books; the header's (12本)
        // shows that two more remain.
        Wait.until(() -> list.getAdapter().getItemCount() == 11);
        return detail;
    }

    @Test
    public void packageDetailLoadsMoreThenSubscribeAndUnsubscribe() {
        BaoyueDetailActivity detail = packageDetail();
        RecyclerView list = (RecyclerView) detail.findViewById(R.id.rv_base);
        View head = row(list, 0);
        assertEquals("(12本)", text(head, R.id.tv_nums));
        assertEquals("10元", text(head, R.id.tv_price));
        // Before subscribing, the unsubscribe button is hidden and the package's tip is shown.
        assertEquals(View.GONE, head.findViewById(R.id.tv_tuiding).getVisibility());
        assertEquals(View.VISIBLE, head.findViewById(R.id.wo_music_tip).getVisibility());
        assertEquals("山河远行", text(row(list, 1), R.id.tv_name));
        // the last row of a full page asks for the next one
        row(list, 10);
        // The second page brings the remaining two books: 1 header + 12 books = 13 items.
        Wait.until(() -> list.getAdapter().getItemCount() == 13);
        assertEquals("星海信使", text(row(list, 12), R.id.tv_name));
        row(list, 2).performClick();
        assertEquals(EbookInfoActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        server.setPaid(true);
        // Subscribing opens PayActivity at the package price of 10, and after the phone-bill
        // payment the detail screen closes itself.
        head.findViewById(R.id.tv_dingyue).performClick();
        PayActivity pay = follow(detail, PayActivity.class);
        assertEquals("10", text(pay, R.id.tv_money));
        payByPhoneBill(pay);
        Wait.until(detail::isFinishing);

        // A new detail screen reads the subscribed state: subscribe is hidden and the expiry text
        // is shown.
        BaoyueDetailActivity subscribed = packageDetail();
        head = row((RecyclerView) subscribed.findViewById(R.id.rv_base), 0);
        assertEquals(View.GONE, head.findViewById(R.id.tv_dingyue).getVisibility());
        assertEquals("2099年12月31日到期", text(head, R.id.tv_data));
        head.findViewById(R.id.tv_tuiding).performClick();
        // The unsubscribe dialog takes a phone and a code; on success it shows a toast and closes
        // the detail, and a fresh detail offers subscribe again.
        Dialog unsubscribe = ShadowDialog.getLatestDialog();
        ((TextView) unsubscribe.findViewById(R.id.et_phone)).setText("13800000001");
        ((TextView) unsubscribe.findViewById(R.id.et_code)).setText("123456");
        unsubscribe.findViewById(R.id.tv_confirm).performClick();
        waitToast("退订成功");
        assertTrue(subscribed.isFinishing());
        assertEquals(View.VISIBLE, row((RecyclerView) packageDetail().findViewById(R.id.rv_base), 0)
                .findViewById(R.id.tv_dingyue).getVisibility());
    }

    @Test
    public void unsubscribeRefusesAWrongPhoneNoCodeAndAnUnpaidAnswer() {
        PayActivity host = packagePay("100100", "沃音乐包月", "10");
        // The dialog is built directly on a PayActivity host with price 10, and its success
        // listener writes into an array because the lambda cannot assign a local.
        UnsubscribeDialog unsubscribe = new UnsubscribeDialog(host, "10");
        boolean[] done = new boolean[1];
        unsubscribe.setOnSuccessListener(() -> done[0] = true);
        unsubscribe.show();
        // With no phone typed, asking for a code is refused with the invalid-number toast.
        unsubscribe.findViewById(R.id.get_code_tv).performClick();
        assertEquals("手机号码输入有误，请重新输入", ShadowToast.getTextOfLatestToast());
        ((TextView) unsubscribe.findViewById(R.id.et_phone)).setText("13800000001");
        unsubscribe.findViewById(R.id.get_code_tv).performClick();
        // Each poll advances the looper by one second so the resend countdown ticks until the
        // button shows it.
        Wait.until(() -> {
            idle(1000);
            return text(unsubscribe.getWindow().getDecorView(), R.id.get_code_tv).endsWith("秒后重新发送");
        });
        unsubscribe.findViewById(R.id.tv_confirm).performClick();
        // Confirming without a code is refused with a toast that asks for the code.
        assertEquals("请输入验证码！", ShadowToast.getTextOfLatestToast());
        ((TextView) unsubscribe.findViewById(R.id.et_code)).setText("123456");
        unsubscribe.findViewById(R.id.tv_confirm).performClick();
        // With a code but an unpaid server answer, the dialog reports the unsubscribe as
        // unfinished, skips the success listener and stays open.
        waitToast("退订未完成");
        assertFalse(done[0]);
        assertTrue(unsubscribe.isShowing());
    }
}
