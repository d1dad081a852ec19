/*
 * Checks user-centre screens with the test account logged in and a stub server. It covers the
 * agreement and privacy prompt opened from the login screen, sending feedback, redeeming a card,
 * and the score screen. The card follows the paid pattern used elsewhere: refused while the server
 * is unpaid, accepted after setPaid(true), with a yuebi_changed broadcast. Each test builds its
 * screens fresh.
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
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.quavivex.android.ILYReader.R;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.PreferenceUtils;
import bookmark.Wait;
import dialog.PrivacyDialog;
import server.StubServer;

/** Agreements, feedback, redeem card and score. */
@RunWith(RobolectricTestRunner.class)
public class UserCentreTest {
    private StubServer server;

    @Before
    public void open() {
        server = StubServer.start();
        Screens.login(true);
    }

    @After
    public void close() {
        server.stop();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void agreementsFromLoginAndThePrivacyPrompt() {
        FastLoginActivity login = Robolectric.buildActivity(FastLoginActivity.class).setup().get();
        tap(login, R.id.tv_read_rule2);
        ShiYongXieYiActivity rules = follow(login, ShiYongXieYiActivity.class);
        assertTrue(text(rules, R.id.tv_content).contains("书币、书券仅限本应用内使用"));
        // The agreement is shown as text, so raw HTML tags must not appear in it.
        assertFalse(text(rules, R.id.tv_content).contains("<p>"));

        AtomicBoolean agreed = new AtomicBoolean();
        // The callback runs when the user agrees, and the flag records that it ran.
        PrivacyDialog prompt = new PrivacyDialog(login, () -> agreed.set(true));
        prompt.show();
        Spanned content = (Spanned) ((TextView) prompt.findViewById(R.id.content_tv)).getText();
        // Spans come back in text order, so index 1 is the second link, the one that opens the
        // privacy policy.
        ClickableSpan[] links = content.getSpans(0, content.length(), ClickableSpan.class);
        // The span starts ProtocolActivity from the login screen that owns the dialog, which is
        // why follow reads from login.
        links[1].onClick(prompt.findViewById(R.id.content_tv));
        ProtocolActivity privacy = follow(login, ProtocolActivity.class);
        assertEquals("隐私政策", text(privacy, R.id.tv_title));
        // The policy body comes from the user_private string resource.
        assertEquals(login.getString(R.string.user_private), text(privacy, R.id.tv_content));
        prompt.findViewById(R.id.sure_btn).performClick();
        assertTrue(agreed.get());
        // Agreeing stores false under APP_PRIVACY.
        assertEquals(false, PreferenceUtils.getPreference(login, "APP_PRIVACY", true));
    }

    @Test
    public void feedbackRefusesAnEmptyContent() {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // Send stays disabled while the content is empty, and spaces alone count as empty.
        assertFalse(feedback.findViewById(R.id.tv_right).isEnabled());
        type(feedback, R.id.et_feedback_content, "   ");
        assertFalse(feedback.findViewById(R.id.tv_right).isEnabled());
        type(feedback, R.id.et_feedback_content, "章节加载慢");
        // The contact field is filled too, and with both filled the send button is enabled.
        type(feedback, R.id.et_feedback_contactinfomation, "13800000001");
        assertTrue(feedback.findViewById(R.id.tv_right).isEnabled());
        tap(feedback, R.id.tv_right);
        // After a successful submit the screen closes and the thanks toast shows.
        Wait.until(feedback::isFinishing);
        waitToast("提交成功，谢谢您的反馈！");
    }

    @Test
    public void redeemCardAndScore() {
        ExchangeActivity exchange = Robolectric.buildActivity(ExchangeActivity.class).setup().get();
        assertEquals("读书人", text(exchange, R.id.tv_userName));
        // 30 is the score set on the test account in Screens.login.
        assertEquals("当前书券：30", text(exchange, R.id.tv_balance));
        // Confirm stays disabled until a code is typed.
        assertFalse(exchange.findViewById(R.id.tv_confirm).isEnabled());
        type(exchange, R.id.et_input, "CARD-0001");
        assertTrue(exchange.findViewById(R.id.tv_confirm).isEnabled());
        tap(exchange, R.id.tv_confirm);
        // While unpaid, the server rejects the code and the input is kept for the retry.
        waitToast("兑换码无效");

        server.setPaid(true);
        tap(exchange, R.id.tv_confirm);
        waitToast("兑换成功");
        // A successful redeem clears the input.
        assertEquals("", text(exchange, R.id.et_input));
        boolean announced = false;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Any yuebi_changed broadcast sent so far sets the flag, and later ones cannot clear
            // it.
            announced |= "yuebi_changed".equals(sent.getAction());
        }
        assertTrue(announced);

        MyScoreActivity score = Robolectric.buildActivity(MyScoreActivity.class).setup().get();
        // The score screen shows the same 30 from the saved account.
        assertEquals("30书券", text(score, R.id.tv_score));
    }
}
