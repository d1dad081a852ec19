/*
 * Drives the mall's list screens against StubServer under Robolectric: each test takes the intent
 * that a screen's own static start method sends, launches that screen with a chosen page size,
 * waits for the list to fill and then checks the header, the title and the screen a click opens.
 * The server is started before every test and stopped after it. open writes the page size by
 * reflection before the activity is set up, so the lifecycle already sees it. Small page sizes
 * make a few server books span several pages, which exercises paging and header handling.
 */
package com.quavivex.android.ILYReader.activity;

import static com.quavivex.android.ILYReader.fragment.MallTestSupport.await;
import static com.quavivex.android.ILYReader.fragment.MallTestSupport.findText;
import static com.quavivex.android.ILYReader.fragment.MallTestSupport.next;
import static com.quavivex.android.ILYReader.fragment.MallTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import com.quavivex.android.ILYReader.fragment.MallTestSupport;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.base.BaseRecycleViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import server.StubServer;

/**
 * The h2000dp qualifier gives a very tall screen, so the lists can lay out their rows and lookups
 * by adapter position find a holder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class MallListsTest {
    private StubServer server;

    @Before
    public void start() {
        server = StubServer.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Starts the list screen for the intent with pages of the given size. */
    private static <T extends Activity> T open(Class<T> type, Intent intent, int pageSize) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        // PAGE_SIZE is set on this activity instance, not statically, and before setup() runs the
        // lifecycle, so the list's requests use the chosen size.
        java.lang.reflect.Field f = BaseRecycleViewActivity.class.getDeclaredField("PAGE_SIZE");
        f.setAccessible(true);
        f.setInt(controller.get(), pageSize);
        return controller.setup().get();
    }

    /** The intent that the screen's own start method sends. */
    private static Intent started(java.util.function.Consumer<Activity> start) {
        // Host only serves as the caller: next reads its queue of started activities, so the test
        // uses exactly the extras that the start method packs.
        Activity from = Robolectric.buildActivity(MallTestSupport.Host.class).setup().get();
        start.accept(from);
        return next(from);
    }

    private static RecyclerView list(Activity a) {
        return a.findViewById(R.id.rv_base);
    }

    @Test
    public void bookListPagesUntilAShortPageWithItsHeaderAndTitle() throws Exception {
        Intent intent = started(c -> BookListActivity.start(c, 1, "100001"));
        AppCompatActivity a = open(BookListActivity.class, intent, 2);
        RecyclerView rv = list(a);
        // 3 books in pages of 2 and 1 under the "everyone reads" header; the short page ends the list
        await(() -> rv.getAdapter().getItemCount() == 4 && findText(rv, "山河远行") != null);
        assertEquals("爽文", text(a.findViewById(R.id.toolbar), R.id.tv_title));
        assertNotNull(a.findViewById(R.id.gvvp_everyone_look));
        // Position 0 is the header, so adapter position 2 is the second book, and its click must
        // carry that book's id 1003 to the detail screen.
        rv.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent detail = next(a);
        assertEquals("com.quavivex.android.ILYReader.activity.EbookInfoActivity", detail.getComponent().getClassName());
        assertEquals(1003, detail.getIntExtra("bookId", 0));

        // The four-argument start opens a tag list, and the toolbar title shown is its last
        // argument.
        Intent tag = started(c -> BookListActivity.start(c, 3, "4", "经典"));
        AppCompatActivity tagged = open(BookListActivity.class, tag, 10);
        await(() -> findText(list(tagged), "雪国来信") != null);
        assertEquals("经典", text(tagged.findViewById(R.id.toolbar), R.id.tv_title));
        assertNotNull(findText(list(tagged), "长安茶事"));
    }

    @Test
    public void freeZoneShowsLimitFreeBooksSubjectAndList() throws Exception {
        Intent intent = started(c -> FreeSubjectActivity.start(c));
        AppCompatActivity a = open(FreeSubjectActivity.class, intent, 10);
        RecyclerView rv = list(a);
        // With page size 10 everything comes in one page, and the count of 5 includes the header
        // row at position 0.
        await(() -> rv.getAdapter().getItemCount() == 5);
        assertNotNull(findText(a.findViewById(R.id.gvvp_boy), "雪国来信"));
        assertNotNull(findText(a.findViewById(R.id.gvvp_girl), "夏夜的猫"));
        // the header spans the list's width
        assertEquals(rv.getWidth(), rv.findViewHolderForAdapterPosition(0).itemView.getWidth());
        // The classic-public image opens the subject detail list, passing subject id 200003 in the
        // SUBJECT_ID extra.
        a.findViewById(R.id.iv_classic_public).performClick();
        assertEquals("200003", next(a).getStringExtra(SubjectDetailListActivity.SUBJECT_ID));
    }

    @Test
    public void subjectDetailKeepsOneHeaderOverItsPages() throws Exception {
        Intent intent = started(c -> SubjectDetailListActivity.start(c, "200001"));
        AppCompatActivity a = open(SubjectDetailListActivity.class, intent, 2);
        RecyclerView rv = list(a);
        await(() -> findText(rv, "夏夜的猫") != null);
        // settle lets any further page loads finish; the count must still be 4, one header plus
        // three items, so later pages add no second header.
        com.quavivex.android.ILYReader.fragment.MallTestSupport.settle();
        assertEquals(4, rv.getAdapter().getItemCount());
        assertEquals("冬日书单", text(a.findViewById(R.id.toolbar), R.id.tv_title));
        assertEquals("冬天适合读的故事", text(rv, R.id.tv_suject_des));
    }

    @Test
    public void packageListOpensThePackageDetail() {
        Intent intent = started(c -> BaoyueActivity.start(c));
        // This screen is built without open and keeps its own page size; getChildCount counts
        // laid-out rows, here the two packages.
        AppCompatActivity a = Robolectric.buildActivity(BaoyueActivity.class, intent).setup().get();
        RecyclerView rv = list(a);
        await(() -> rv.getChildCount() == 2);
        assertEquals("2本", text(rv, R.id.tv_nums));
        rv.getChildAt(0).performClick();
        Intent detail = next(a);
        assertEquals(BaoyueDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("300001", detail.getStringExtra("subjectId"));
        assertEquals("畅读包月", detail.getStringExtra("subjectName"));
    }
}
