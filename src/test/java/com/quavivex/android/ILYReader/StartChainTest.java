/*
 * Follows the first two hops of the start chain by hand. SplashActivity must start WelcomeActivity
 * and finish; WelcomeActivity, once its privacy dialog is accepted, must start MainActivity and
 * finish.
 */
package com.quavivex.android.ILYReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.quavivex.android.ILYReader.activity.SplashActivity;
import com.quavivex.android.ILYReader.activity.WelcomeActivity;
import com.quavivex.android.ILYReader.base.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartChainTest {

    @Test
    public void splashForwardsToWelcomeWhichOpensTheMainScreen() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
        // The latest dialog is expected to be the one WelcomeActivity shows on setup; clicking its
        // sure_btn is what leads to the start of MainActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.sure_btn).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }
}
