/*
 * Checks the settings screen. The three switches start on, and each click stores false under its
 * own preference. A cache file of known size is measured and then cleared. The guide, about and
 * login rows open their screens. Each test logs in or out through Screens.login before building
 * the activity, since the login row's label depends on it; no stub server is used here.
 */
package com.quavivex.android.ILYReader.activity;

import static com.quavivex.android.ILYReader.activity.Screens.follow;
import static com.quavivex.android.ILYReader.activity.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.quavivex.android.ILYReader.R;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.util.AppConfig;
import app.util.PreferenceUtils;
import bookmark.Wait;

/** Settings: push, auto-buy and Wi-Fi switches kept, cache size and clear, guide pages, about, login switch. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void switchesAreKeptAndTheCacheIsMeasuredAndCleared() throws Exception {
        Screens.login(true);
        // A file placed in the app's cache directory for the screen to measure and delete.
        File cached = new File(AppConfig.CACHE_DIR, "chapter.txt");
        // The cache directory may not exist yet in a fresh test.
        cached.getParentFile().mkdirs();
        try (RandomAccessFile f = new RandomAccessFile(cached, "rw")) {
            // setLength makes a 3 MiB file without writing data, so the size label should start
            // with (3.0.
            f.setLength(3 * 1024 * 1024);
        }
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        for (int id : new int[]{R.id.check_receive, R.id.check_auto_buy_chapter, R.id.check_wifi_download}) {
            CheckBox box = setting.findViewById(id);
            // Each box starts checked, and one click turns it off and saves the new state.
            assertTrue(box.isChecked());
            box.performClick();
        }
        assertEquals(false, PreferenceUtils.getPreference(setting, "PUSH_MSG_PATH", true));
        assertEquals(false, PreferenceUtils.getPreference(setting, "AUTO_NEXT_CHAPTER_PATH", true));
        assertEquals(false, PreferenceUtils.getPreference(setting, "ONLY_WIFI_PATH", true));
        // A newly built screen reads the stored value back, so the switch stays off.
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertFalse(((CheckBox) again.findViewById(R.id.check_wifi_download)).isChecked());

        // The size label may be filled in later, so it is polled; 3 * 1024 * 1024 bytes reads as
        // 3.0 megabytes.
        Wait.until(() -> text(setting, R.id.tv_clear).startsWith("(3.0"));
        tap(setting, R.id.rl_clear);
        // After clearing, the label shows zero with two decimals and the file is gone.
        Wait.until(() -> "(0.00M)".equals(text(setting, R.id.tv_clear)));
        assertFalse(cached.exists());
    }

    @Test
    public void guideAboutAndLoginSwitch() {
        Screens.login(true);
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();

        tap(setting, R.id.rl_guide);
        SplashActivity guide = follow(setting, SplashActivity.class);
        // Lets the guide's pager lay out its pages.
        ShadowLooper.idleMainLooper();
        // The guide screen puts the pager directly in its content view.
        ViewPager pager = (ViewPager) ((ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(3, pager.getAdapter().getCount());
        // Continue on the first page moves to the second instead of leaving the guide.
        pager.getChildAt(0).findViewById(R.id.tv_continue).performClick();
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(2, false);
        ShadowLooper.idleMainLooper();
        // Pager children are not indexed by page, so each child is checked for the button reading
        // 进入.
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView go = pager.getChildAt(i).findViewById(R.id.tv_continue);
            if ("进入".contentEquals(go.getText())) {
                go.performClick();
            }
        }
        assertTrue(guide.isFinishing());
        // Entering from settings only finishes the guide; no other screen is started.
        assertEquals(null, shadowOf(guide).getNextStartedActivity());

        tap(setting, R.id.rl_about);
        AboutActivity about = follow(setting, AboutActivity.class);
        assertEquals("版本 " + AppConfig.versionName, text(about, R.id.tv_version));

        // Logged in, the row offers to switch accounts; in both states it opens FastLoginActivity.
        assertEquals("切换账户", text(setting, R.id.tv_login_status));
        tap(setting, R.id.rl_logout);
        follow(setting, FastLoginActivity.class);

        Screens.login(false);
        SettingActivity loggedOut = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("立即登录", text(loggedOut, R.id.tv_login_status));
        tap(loggedOut, R.id.rl_logout);
        follow(loggedOut, FastLoginActivity.class);
        // follow already took the only started screen, so none remains.
        assertEquals(null, shadowOf(loggedOut).getNextStartedActivity());
    }
}
