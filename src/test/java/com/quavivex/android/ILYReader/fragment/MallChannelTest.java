/*
 * Checks the mall's channel page in Robolectric against a local StubServer. Each test gets a fresh
 * server from start() and stops it in stop(). A test hosts a MallChannelFragment for channel 2 in
 * a test activity and polls the main looper with await until the adapter holds its rows. It then
 * compares the rows' item types and the text shown in their views. The h4000dp qualifier gives the
 * RecyclerView enough height to lay its rows out together, so rows can be read by child index. One
 * test recreates the host activity and checks that the restored fragment loads the same rows.
 */
package com.quavivex.android.ILYReader.fragment;

import static com.quavivex.android.ILYReader.fragment.MallTestSupport.await;
import static com.quavivex.android.ILYReader.fragment.MallTestSupport.findText;
import static com.quavivex.android.ILYReader.fragment.MallTestSupport.host;
import static org.junit.Assert.assertEquals;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.bean.MainRecommendInfo;

import adapter.BaseBookAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h4000dp")
public class MallChannelTest {
    /**
     * Created per test in start() and stopped in stop(), so every test talks to its own server.
     */
    private StubServer server;

    @Before
    public void start() {
        server = StubServer.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Maps each row to its item type in adapter order, so a whole row layout is checked by one
     * assertEquals; an empty list gives an empty list.
     */
    private static List<Integer> types(List<MainRecommendInfo> data) {
        List<Integer> out = new ArrayList<>();
        for (MainRecommendInfo info : data) {
            out.add(info.getItemType());
        }
        return out;
    }

    /** The text of tv_rank_book1_name in the page the frame shows. */
    private static String shownTop(View frame) {
        android.view.ViewGroup g = (android.view.ViewGroup) frame;
        // Takes the first child whose visibility is VISIBLE; the frame must be a ViewGroup or the
        // cast throws, and null comes back when every page is hidden.
        for (int i = 0; i < g.getChildCount(); i++) {
            if (g.getChildAt(i).getVisibility() == View.VISIBLE) {
                return MallTestSupport.text(g.getChildAt(i), R.id.tv_rank_book1_name);
            }
        }
        return null;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void channelLoadsItsPanelsAndRewardPagerForItsChannel() {
        // Channel 2 is the channel the checks below treat as the boys' channel, with its reward
        // pager in ffl_boy.
        MallChannelFragment boys = new MallChannelFragment(2);
        host(boys);
        View root = boys.getView();
        RecyclerView rv = root.findViewById(R.id.rv_base);
        BaseBookAdapter<MainRecommendInfo> adapter = (BaseBookAdapter<MainRecommendInfo>) rv.getAdapter();
        // The rows arrive from the server asynchronously, so wait for all five before reading
        // their types; await fails after about 10 s.
        await(() -> adapter.getData().size() == 5);
        assertEquals(List.of(11, 15, 16, 17, 18), types(adapter.getData()));
        // sales rank (all books), readers and updates of the boys' channel load when their rows bind, each by its own answer
        await(() -> findText(root, "2026-12-10 08:00") != null && rv.getChildCount() > 2
                && !"".equals(MallTestSupport.text(rv.getChildAt(1), R.id.tv_rank_book1_name))
                && !"".equals(MallTestSupport.text(rv.getChildAt(2), R.id.tv_rank_book1_name)));
        // Child index matches adapter position here only because every row is laid out from the
        // top of the tall screen.
        assertEquals("星海信使", MallTestSupport.text(rv.getChildAt(1), R.id.tv_rank_book1_name));
        assertEquals("山河远行", MallTestSupport.text(rv.getChildAt(2), R.id.tv_rank_book1_name));
        // the reward pager ranks the boys' books: by rewards, then by monthly tickets
        View frame = root.findViewById(R.id.ffl_boy);
        // The first page the frame shows is the rewards board, so its top book is read before any
        // tab is clicked.
        await(() -> "山河远行".equals(shownTop(frame)));
        // Switching to the monthly-ticket tab changes which page is visible, so wait for that
        // page's different top book.
        root.findViewById(R.id.fl_yuepiao).performClick();
        await(() -> "雪国来信".equals(shownTop(frame)));
        // the flower board shows each book's flowers, most first
        root.findViewById(R.id.fl_xianhua).performClick();
        // The flower board is the frame's third child (index 2); it is read by view because its
        // counts, not its top name, are checked.
        View flowers = ((android.view.ViewGroup) frame).getChildAt(2);
        // The first entry turns visible only once its data is bound, so the counts are read after
        // that.
        await(() -> flowers.findViewById(R.id.ll_rank_book1).getVisibility() == View.VISIBLE);
        // Counts descend: 60 for the first book, then 45 for the second.
        assertEquals("60", MallTestSupport.text(flowers, R.id.tv_bangdan_book1));
        assertEquals("45", MallTestSupport.text(flowers, R.id.tv_bangdan_book2));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aRecreatedChannelKeepsItsModule() {
        // setup() runs the host through create, start and resume, so the commit below can run at
        // once.
        ActivityController<MallTestSupport.Host> controller = Robolectric.buildActivity(MallTestSupport.Host.class).setup();
        controller.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.custom, new MallChannelFragment(2)).commitNow();
        // recreate() builds a new activity from saved state and the fragment manager restores the
        // fragment, so the old reference is not reused and the fragment is looked up again by
        // container id.
        controller.recreate();
        MallChannelFragment recreated = (MallChannelFragment) controller.get().getSupportFragmentManager()
                .findFragmentById(android.R.id.custom);
        RecyclerView rv = recreated.getView().findViewById(R.id.rv_base);
        BaseBookAdapter<MainRecommendInfo> adapter = (BaseBookAdapter<MainRecommendInfo>) rv.getAdapter();
        // The same five types show that the restored fragment still loads channel 2's rows.
        await(() -> adapter.getData().size() == 5);
        assertEquals(List.of(11, 15, 16, 17, 18), types(adapter.getData()));
    }
}
