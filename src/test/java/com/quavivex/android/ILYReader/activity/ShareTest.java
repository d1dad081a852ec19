/*
 * Opens the share screen from another activity with a filled-in share content, then taps three
 * share targets. The first two report by toast that their app is missing and leave the screen
 * open. The third shows a success toast and finishes the screen. That share then leads to an
 * UPLOAD_SCORE broadcast whose ScoreResult holds the score granted for it.
 */
package com.quavivex.android.ILYReader.activity;

import static com.quavivex.android.ILYReader.activity.Screens.follow;
import static com.quavivex.android.ILYReader.activity.Screens.tap;
import static com.quavivex.android.ILYReader.activity.Screens.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.base.App;
import com.quavivex.android.ILYReader.bean.ScoreResult;
import com.quavivex.android.ILYReader.callback.ShareContentListener;
import com.quavivex.android.thirdparty.ThirdShareActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import bookmark.Wait;
import server.StubServer;

/** Sharing a book: no QQ or WeChat app here; a Weibo share succeeds and earns the share score. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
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

    @Test
    public void shareToWeiboEarnsTheScore() {
        // Any started activity can launch the share; share() starts ThirdShareActivity from it,
        // and follow then builds that screen.
        MyMessageActivity from = Robolectric.buildActivity(MyMessageActivity.class).setup().get();
        ThirdShareActivity.newShareContent()
                .setShareContent("我正在读《山河远行》")
                .setShareTitle("山河远行")
                .setShareImageUrl("http://img.bookstore.example/cover/1001.png")
                .setShareTargetUrl("http://api.bookstore.example/share/1001")
                .setShareId("1001")
                .setShareListener(new ShareContentListener())
                .share(from);
        ThirdShareActivity share = follow(from, ThirdShareActivity.class);

        tap(share, R.id.tv_shareQQ);
        waitToast("请安装QQ");
        tap(share, R.id.tv_shareWXCircle);
        waitToast("请安装微信");
        // A missing app does not close the share screen.
        assertFalse(share.isFinishing());

        tap(share, R.id.tv_shareSina);
        // The success toast text begins with a space, so the match has to include it.
        waitToast(" 分享成功");
        assertTrue(share.isFinishing());
        // The score upload can arrive after the screen finishes, so the broadcast is polled for.
        Wait.until(() -> shadowOf(App.getInstance()).getBroadcastIntents().stream().anyMatch(i -> "UPLOAD_SCORE".equals(i.getAction())));
        Intent scored = shadowOf(App.getInstance()).getBroadcastIntents().stream()
                .filter(i -> "UPLOAD_SCORE".equals(i.getAction())).findFirst().get();
        // The first UPLOAD_SCORE broadcast must carry a thisscore of 5.
        assertEquals(5, ((ScoreResult) scored.getSerializableExtra("ScoreResult")).thisscore);
    }
}
