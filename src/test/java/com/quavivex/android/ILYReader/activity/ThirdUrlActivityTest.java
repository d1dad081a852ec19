/*
 * Checks that ThirdUrlActivity, started through its static start method, shows the given title in
 * its toolbar. It must also load the page URL moved onto the server named by the AppConfig system
 * property. The intent that start builds is taken from the host activity before the property is
 * set.
 */
package com.quavivex.android.ILYReader.activity;

import static com.quavivex.android.ILYReader.fragment.MallTestSupport.next;
import static com.quavivex.android.ILYReader.fragment.MallTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.fragment.MallTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.util.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class ThirdUrlActivityTest {

    @Test
    public void webPageShowsItsTitleAndLoadsTheUrl() {
        Activity from = Robolectric.buildActivity(MallTestSupport.Host.class).setup().get();
        // The last two arguments are passed as given; only the URL and title are checked.
        ThirdUrlActivity.start(from, "http://api.bookstore.example/share/activity", "活动说明", -1, 1);
        Intent intent = next(from);
        // the server setting sends the page to the server it names, too
        System.setProperty(AppConfig.SERVER_PROPERTY, "http://127.0.0.1:8080");
        try {
            AppCompatActivity a = Robolectric.buildActivity(ThirdUrlActivity.class, intent).setup().get();
            assertEquals("活动说明", text(a.findViewById(R.id.toolbar), R.id.tv_title));
            WebView web = a.findViewById(R.id.wv_third);
            // The host is replaced by the property's server and the path /share/activity is kept.
            assertEquals("http://127.0.0.1:8080/share/activity", shadowOf(web).getLastLoadedUrl());
        } finally {
            // Cleared in finally so the property does not reach later tests, even when an
            // assertion fails.
            System.clearProperty(AppConfig.SERVER_PROPERTY);
        }
    }
}
