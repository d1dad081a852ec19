/*
 * Checks the mall home page: a MallMainFragment hosted in a test activity against a per-test
 * StubServer. The first test waits for the six content rows and reads panel text and the
 * one-column grid. It then refreshes and counts the rows again. Finally it clicks header entries,
 * a grid's "more" link and two banner pages, reading each launched Intent through next(host). The
 * second test points the app at a path the server answers with errors, and checks that a refresh
 * ending that way still turns the spinner off.
 */
package com.quavivex.android.ILYReader.fragment;

import static com.quavivex.android.ILYReader.fragment.MallTestSupport.await;
import static com.quavivex.android.ILYReader.fragment.MallTestSupport.findText;
import static com.quavivex.android.ILYReader.fragment.MallTestSupport.host;
import static com.quavivex.android.ILYReader.fragment.MallTestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.activity.BookListActivity;
import com.quavivex.android.ILYReader.activity.FreeSubjectActivity;
import com.quavivex.android.ILYReader.activity.SubjectDetailListActivity;
import com.quavivex.android.ILYReader.activity.ThirdUrlActivity;
import com.quavivex.android.ILYReader.bean.MainRecommendInfo;

import adapter.BaseBookAdapter;

import app.util.AppConfig;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h4000dp")
public class MallHomeTest {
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
     * Lists each row's item type in order so a whole layout compares in one assertEquals.
     */
    private static List<Integer> types(List<MainRecommendInfo> data) {
        List<Integer> out = new ArrayList<>();
        for (MainRecommendInfo info : data) {
            out.add(info.getItemType());
        }
        return out;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void homeShowsHeaderGridsAndRankPanels() {
        MallMainFragment home = new MallMainFragment();
        MallTestSupport.Host host = host(home);
        View root = home.getView();
        RecyclerView rv = root.findViewById(R.id.rv_base);
        BaseBookAdapter<MainRecommendInfo> adapter = (BaseBookAdapter<MainRecommendInfo>) rv.getAdapter();
        // getData holds only the six content rows; header and footer are counted by getItemCount
        // alone, which reaches 8 once both are in.
        await(() -> adapter.getData().size() == 6);
        // three server modules in grids, then the reward, click and update panels
        assertEquals(List.of(1, 2, 3, 4, 5, 6), types(adapter.getData()));
        // each panel's first page loads its books: reward (all channels), click and update (boys)
        await(() -> findText(root, "星海信使") != null && findText(root, "2026-12-10 08:00") != null);
        // findText searches the whole tree depth first, so the book can sit in any panel.
        assertNotNull(findText(root, "山河远行"));
        // the one-column grid grows to all of its books
        android.widget.GridView grid = rv.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.wcgv);
        // The grid's child count is the number of books it shows, three in this module's answer.
        assertEquals(3, grid.getChildCount());

        // a refresh keeps one header and one footer
        home.onRefresh();
        // onRefresh gives nothing to wait on, so settle idles the looper for about a second to let
        // the answers land.
        MallTestSupport.settle();
        // 8 = six data rows plus exactly one header and one footer; a refresh that added either a
        // second time would give 9 or 10.
        assertEquals(8, adapter.getItemCount());

        // the header's entries, the banner and a grid's "more"
        root.findViewById(R.id.ll_mianfei).performClick();
        // Each click starts an activity through the host, and next takes the next started Intent
        // off the queue, so each check reads the Intent from its own click.
        assertEquals(FreeSubjectActivity.class.getName(), next(host).getComponent().getClassName());
        root.findViewById(R.id.ll_wanben).performClick();
        // This header entry opens BookListActivity with a request id of its own.
        assertEquals("100003", next(host).getStringExtra(BookListActivity.REQUEST_ID));
        root.findViewById(R.id.tv_recommend_more).performClick();
        Intent more = next(host);
        // A grid's "more" passes the module's id and its shown name, both as String extras.
        assertEquals("1", more.getStringExtra(BookListActivity.REQUEST_ID));
        assertEquals("主编力荐", more.getStringExtra(BookListActivity.SORT_NAME));
        // The banner view keeps its ViewPager as first child, and the pages are the pager's
        // children.
        ViewPager banner = (ViewPager) ((android.view.ViewGroup) root.findViewById(R.id.cb_mall)).getChildAt(0);
        banner.getChildAt(0).performClick();
        assertEquals("200001", next(host).getStringExtra(SubjectDetailListActivity.SUBJECT_ID));
        // Move to the second page without animation, then wait until the pager has created it
        // before clicking.
        banner.setCurrentItem(1, false);
        await(() -> banner.getChildCount() >= 2);
        banner.getChildAt(1).performClick();
        Intent web = next(host);
        // The second banner page opens a web screen rather than a subject list, with its title
        // passed as an extra.
        assertEquals(ThirdUrlActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("活动说明", web.getStringExtra(ThirdUrlActivity.TITLE));
    }

    @Test
    public void aRefreshTheServerAnswersWithErrorsStopsTheSpinner() {
        MallMainFragment home = new MallMainFragment();
        host(home);
        View root = home.getView();
        RecyclerView rv = root.findViewById(R.id.rv_base);
        // Wait for the first load to finish, six rows plus header and footer, so the failing
        // refresh does not overlap it.
        await(() -> rv.getAdapter().getItemCount() == 8);

        // both the banner and the book request come back with an HTTP error
        System.setProperty(AppConfig.SERVER_PROPERTY, server.url() + "/missing");
        SwipeRefreshLayout refresh = root.findViewById(R.id.refresh);
        // onRefresh is called directly, with no pull gesture, so the spinner is turned on by hand
        // first.
        refresh.setRefreshing(true);
        home.onRefresh();
        // Passes only if the error path turns the spinner off; await fails after about 10 s
        // otherwise.
        await(() -> !refresh.isRefreshing());
    }
}
