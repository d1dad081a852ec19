package com.quavivex.android.ILYReader.activity;

import static com.quavivex.android.ILYReader.activity.CommentsTest.row;
import static com.quavivex.android.ILYReader.activity.CommentsTest.text;
import static com.quavivex.android.ILYReader.activity.Screens.follow;
import static com.quavivex.android.ILYReader.activity.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.base.MainActivity;
import com.tencent.android.tpush.XGPushManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import server.StubServer;

/** A message pushed by XG reaches 我的消息 and the drawer's red dot. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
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
    public void aPushedMessageLightsTheDotUntilReadInMyMessages() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View dot = main.findViewById(R.id.view_red_point);
        assertEquals(View.GONE, dot.getVisibility());
        XGPushManager.pushTextMessage(main, "{\"msgTitle\":\"新书上架\",\"msgContent\":\"《山河远行》上架了\"}");
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, dot.getVisibility());

        tap(main, R.id.ll_myMessage);
        MyMessageActivity messages = follow(main, MyMessageActivity.class);
        assertEquals("新书上架", text(row(messages, 0), R.id.tv_msg_title));
        assertTrue(text(row(messages, 0), R.id.tv_msg_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        row(messages, 0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, dot.getVisibility());
    }
}
