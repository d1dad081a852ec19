/*
 * Checks the mall's rank menu and category page on an h2000dp screen, each hosted in a test
 * activity against a per-test StubServer. The first test clicks a rank entry and checks the module
 * id and name in its Intent. It then launches RankDetialActivity with that same Intent and checks
 * its single rank row and toolbar title. The second test waits for the category grid and clicks a
 * filler cell, a category and a tag. It checks the request type and id that each click passes to
 * BookListActivity, and that the filler starts nothing.
 */
package com.quavivex.android.ILYReader.fragment;

import static com.quavivex.android.ILYReader.fragment.MallTestSupport.await;
import static com.quavivex.android.ILYReader.fragment.MallTestSupport.findText;
import static com.quavivex.android.ILYReader.fragment.MallTestSupport.host;
import static com.quavivex.android.ILYReader.fragment.MallTestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.quavivex.android.ILYReader.R;
import com.quavivex.android.ILYReader.activity.BookListActivity;
import com.quavivex.android.ILYReader.activity.RankDetialActivity;

import adapter.BaseBookAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class MallRankSortTest {
    private StubServer server;

    @Before
    public void start() {
        server = StubServer.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void rankMenuOpensTheRankDetailOfItsModule() {
        MallRankFragment menu = new MallRankFragment();
        MallTestSupport.Host host = host(menu);
        menu.getView().findViewById(R.id.ll_rank_man).performClick();
        Intent intent = next(host);
        // The module id travels as a String extra, not an int.
        assertEquals("1", intent.getStringExtra(RankDetialActivity.MODULEID));
        assertEquals("男生榜", intent.getStringExtra(RankDetialActivity.RANKNAME));

        // Building the detail screen from the captured Intent gives it exactly the extras the menu
        // sent.
        AppCompatActivity detail = Robolectric.buildActivity(RankDetialActivity.class, intent).setup().get();
        RecyclerView rv = detail.findViewById(R.id.rv_base);
        // Both counts must reach 1, since the data can arrive before its row is laid out.
        await(() -> rv.getAdapter().getItemCount() == 1 && rv.getChildCount() == 1);
        View row = rv.getChildAt(0);
        assertEquals("人气榜", MallTestSupport.text(row, R.id.tv_rank_name));
        assertEquals("星海信使", MallTestSupport.text(row, R.id.tv_rank_book1_name));
        // The fifth book slot being visible shows that the panel fills its rows up to the fifth
        // book.
        assertEquals(View.VISIBLE, row.findViewById(R.id.rl_rank_book5).getVisibility());
        assertEquals("男生榜", MallTestSupport.text(detail.findViewById(R.id.toolbar), R.id.tv_title));
    }

    @Test
    public void categoriesAndTagsOpenBookLists() {
        MallSortFragment sort = new MallSortFragment();
        MallTestSupport.Host host = host(sort);
        View root = sort.getView();
        RecyclerView rv = root.findViewById(R.id.rv_base);
        BaseBookAdapter<?> adapter = (BaseBookAdapter<?>) rv.getAdapter();
        // Waits for the data and for the single footer before any child is read by index.
        await(() -> adapter.getData().size() > 0 && adapter.getFooterViewCount() == 1);
        // 男频: header, 武侠, 都市 and one empty cell to fill the row of three
        assertEquals("男频", MallTestSupport.text(rv.getChildAt(0), R.id.tv_sort_head));
        // Child 3 is the filler cell that completes the row; a click on it starts no activity, so
        // next returns null.
        rv.getChildAt(3).performClick();
        assertNull(next(host));
        ((View) findText(root, "武侠").getParent()).performClick();
        Intent category = next(host);
        // Category opens use request type 2 with the category's id, and tag opens use type 3; the
        // default of 0 makes a missing extra fail.
        assertEquals(2, category.getIntExtra(BookListActivity.REQUEST_TYPE, 0));
        assertEquals("120001", category.getStringExtra(BookListActivity.REQUEST_ID));
        // Unlike the category cell, the tag's own TextView takes the click.
        findText(root, "热血").performClick();
        Intent tag = next(host);
        assertEquals(3, tag.getIntExtra(BookListActivity.REQUEST_TYPE, 0));
        assertEquals("1", tag.getStringExtra(BookListActivity.REQUEST_ID));
    }
}
