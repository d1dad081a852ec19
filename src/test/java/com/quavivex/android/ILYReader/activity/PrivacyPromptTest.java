/*
 * Follows the app start from SplashActivity into WelcomeActivity and checks how the privacy dialog
 * gates it: declining finishes the welcome screen without starting anything, the agreement link
 * opens the user protocol, and agreeing starts MainActivity. A third start in the same test shows
 * no new dialog and goes straight to MainActivity, so the agreement holds across starts.
 */
package com.quavivex.android.ILYReader.activity;

import static com.quavivex.android.ILYReader.activity.Screens.follow;
import static com.quavivex.android.ILYReader.activity.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.base.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import dialog.PrivacyDialog;

/** The start asks for the privacy agreement until it is agreed; declining ends the start. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyPromptTest {

    private static WelcomeActivity start() {
        return follow(Robolectric.buildActivity(SplashActivity.class).setup().get(), WelcomeActivity.class);
    }

    private static String mainOpenedBy(Activity welcome) {
        // The welcome screen must finish itself when it hands over, so each caller checks that as
        // well as the started class.
        assertTrue(welcome.isFinishing());
        return shadowOf(welcome).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void declineEndsTheStartAgreeOpensTheMainScreenForGood() {
        WelcomeActivity welcome = start();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof PrivacyDialog && prompt.isShowing());
        prompt.findViewById(R.id.cancel_btn).performClick();
        assertTrue(welcome.isFinishing());
        assertNull(shadowOf(welcome).getNextStartedActivity());

        welcome = start();
        prompt = ShadowDialog.getLatestDialog();
        TextView content = prompt.findViewById(R.id.content_tv);
        ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class)[0].onClick(content);
        ProtocolActivity protocol = follow(welcome, ProtocolActivity.class);
        assertEquals("用户协议", ((TextView) protocol.findViewById(R.id.tv_title)).getText().toString());
        tap(protocol, R.id.iv_return);
        assertTrue(protocol.isFinishing());
        prompt.findViewById(R.id.sure_btn).performClick();
        assertEquals(MainActivity.class.getName(), mainOpenedBy(welcome));

        assertEquals(MainActivity.class.getName(), mainOpenedBy(start()));
        // The latest dialog is still the prompt that was agreed to, so the third start created no
        // dialog.
        assertEquals(prompt, ShadowDialog.getLatestDialog());
    }
}
