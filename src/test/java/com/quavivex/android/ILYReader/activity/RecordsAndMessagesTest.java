/*
 * Drives the records and message screens against a stub server with a logged-in account, reading
 * rows out of RecyclerViews that are laid out by hand. Each test starts the server and resets the
 * account first, and stops the server after. The helpers currentList and rowText are static so
 * RewardsTest can reuse them to check the record a paid reward adds. Records are checked page by
 * page in the pager. A message is followed from a push, through the main screen's red dot, to the
 * message list and its detail screen.
 */
package com.quavivex.android.ILYReader.activity;

import static com.quavivex.android.ILYReader.activity.CommentsTest.adapter;
import static com.quavivex.android.ILYReader.activity.CommentsTest.row;
import static com.quavivex.android.ILYReader.activity.CommentsTest.text;
import static com.quavivex.android.ILYReader.activity.Screens.follow;
import static com.quavivex.android.ILYReader.activity.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.base.App;
import com.quavivex.android.ILYReader.base.MainActivity;
import com.tencent.android.tpush.XGPushManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import bookmark.UserMessageDao;
import bookmark.Wait;
import server.StubServer;

/** Reward, ticket and flower records; the user's messages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class RecordsAndMessagesTest {
    /**
     * Started fresh for each test and stopped after it, so no server state carries over between
     * tests.
     */
    private StubServer server;

    @Before
    public void open() {
        server = StubServer.start();
        // Resets the singletons and saves the test account before any screen is built, so screens
        // load that user's data.
        Screens.login(true);
    }

    @After
    public void close() {
        server.stop();
    }

    /** The records list on the pager's current page. */
    static RecyclerView currentList(RewardRecordsActivity screen) {
        ViewPager pager = (ViewPager) screen.findViewById(R.id.vp_reward);
        // The current item is used as a child index, which relies on the pager's children being in
        // page order; each page holds its own list under the same rv_base id.
        View page = pager.getChildAt(pager.getCurrentItem());
        return (RecyclerView) page.findViewById(R.id.rv_base);
    }

    static String rowText(RecyclerView list, int position, int id) {
        // A RecyclerView only binds holders it has laid out, so the list is measured and placed at
        // a fixed 720 by 2400 pixels before a holder is looked up; without this the lookup returns
        // null.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 2400);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // A position that is not bound yet gives an empty string instead of failing, which lets
        // Wait.until keep polling until the data arrives.
        return holder == null ? "" : text(holder.itemView, id);
    }

    @Test
    public void recordsOfEachKindUnderTheirMonth() {
        RewardRecordsActivity screen = Robolectric.buildActivity(RewardRecordsActivity.class).setup().get();
        // Row 0 is the month header and row 1 the first record under it, so the test waits for the
        // first record's name before reading the header and count.
        Wait.until(() -> "山河远行".equals(rowText(currentList(screen), 1, R.id.tv_name)));
        assertEquals("11月", rowText(currentList(screen), 0, R.id.tv_section));
        assertEquals("100乐豆", rowText(currentList(screen), 1, R.id.tv_count));

        ((ViewPager) screen.findViewById(R.id.vp_reward)).setCurrentItem(1);
        // Runs posted work so the page change reaches the activity, which retitles its custom
        // action bar view for the second kind of record.
        ShadowLooper.idleMainLooper();
        assertEquals("月票记录", text(screen.getSupportActionBar().getCustomView(), R.id.tv_title));
        // The second page loads its own list, so it is waited for separately.
        Wait.until(() -> "星海信使".equals(rowText(currentList(screen), 1, R.id.tv_name)));
        assertEquals("1张", rowText(currentList(screen), 1, R.id.tv_count));
    }

    @Test
    public void pushedMessagesLightTheDotAndATappedOneIsMarkedReadAndOpened() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View dot = main.findViewById(R.id.view_red_point);
        // No messages are stored yet, so the dot starts hidden.
        assertEquals(View.GONE, dot.getVisibility());
        for (String title : new String[]{"更新提醒", "活动通知"}) {
            // Each push body is JSON with a title and content; the content is the title plus a
            // suffix, so the detail screen can be matched to the row that opened it.
            XGPushManager.pushTextMessage(main, "{\"msgTitle\":\"" + title + "\",\"msgContent\":\"" + title + "的内容\"}");
        }
        // Lets the app handle both pushes on the main looper before the dot is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, dot.getVisibility());

        tap(main, R.id.ll_myMessage);
        MyMessageActivity screen = follow(main, MyMessageActivity.class);
        assertEquals(2, adapter(screen).getData().size());
        // The newer push is listed first: the second title pushed sits in row 0.
        assertEquals("活动通知", text(row(screen, 0), R.id.tv_msg_title));
        assertTrue(text(row(screen, 0), R.id.tv_msg_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        row(screen, 0).performClick();
        // Tapping a row marks that message read, leaving one of the two unread in the DAO.
        assertEquals(1, UserMessageDao.getInstance(App.getInstance()).countUnread());
        MessageDetailActivity detail = follow(screen, MessageDetailActivity.class);
        assertEquals("活动通知的内容", text(detail.getWindow().getDecorView(), R.id.tv_message_content));
        // Opening the other message clears the last unread one; after the looper runs, the dot
        // hides again.
        row(screen, 1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, dot.getVisibility());

        TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().get();
        // Another screen reading the same store still lists both messages, so marking them read
        // does not remove them.
        assertEquals(2, adapter(test).getData().size());
    }
}
