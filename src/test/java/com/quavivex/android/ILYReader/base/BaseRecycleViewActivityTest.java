/*
 * Exercises BaseRecycleViewActivity with a subclass that pages through 25 generated rows. The
 * tests check load-more paging, click positions with a header and footer present, and drag start
 * on long press. The subclass builds its BaseBookAdapter in createAdapter and loads the first page
 * once the view is inflated. Each later page comes from onLoadMore, and progress is tracked in the
 * inherited startCount. The h1200dp qualifier makes the screen tall, so more rows get laid out and
 * bound to view holders.
 */
package com.quavivex.android.ILYReader.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.TextView;

import com.quavivex.android.ILYReader.R;

import adapter.BaseBookAdapter;
import adapter.BaseViewHolder;
import drag.DragListener;
import touch.ItemDragCallback;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class BaseRecycleViewActivityTest {

    /** A list screen paging through 25 numbered rows, 10 a page, the way the app's list screens do. */
    public static class PagedListActivity extends BaseRecycleViewActivity
            implements BaseBookAdapter.OnLoadMoreListener, BaseBookAdapter.OnItemClickListener {
        int loadMoreCalls;
        final List<Integer> clicked = new ArrayList<>();

        @Override
        protected BaseBookAdapter createAdapter() {
            // The null initial data leaves the list empty until loadPage adds rows. convert casts
            // itemView to TextView, so the row layout's root must be one.
            mAdapter = new BaseBookAdapter<String>(R.layout.layoutitem_data_end, null) {
                @Override
                protected void convert(BaseViewHolder helper, String item) {
                    ((TextView) helper.itemView).setText(item);
                }
            };
            mAdapter.setOnLoadMoreListener(this);
            // Turns load-more on with PAGE_SIZE. The first test expects it to stop after a page
            // shorter than that.
            mAdapter.openLoadMore(PAGE_SIZE, true);
            mAdapter.setOnItemClickListener(this);
            return mAdapter;
        }

        @Override
        protected void onViewInflated(View view, Bundle savedInstanceState) {
            loadPage();
        }

        @Override
        public void onLoadMore() {
            loadMoreCalls++;
            loadPage();
        }

        @Override
        public void onItemClick(View view, int position) {
            clicked.add(position);
        }

        @SuppressWarnings("unchecked")
        private void loadPage() {
            List<String> page = new ArrayList<>();
            // Rows run from startCount up to at most 24. With ten a page, the first call adds rows
            // 0 to 9, the next 10 to 19, and the last adds only 20 to 24.
            for (int i = startCount; i < Math.min(25, startCount + PAGE_SIZE); i++) {
                page.add("row " + i);
            }
            // Advances by the rows actually added, so the next call starts where this one ended,
            // even after the short last page.
            startCount += page.size();
            mAdapter.addData(page, true);
        }
    }

    /**
     * Idles the main looper ten times in 20 ms steps. This lets posted load-more callbacks and
     * layout passes run before the assertions.
     */
    private static void idle() {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void loadsPagesUntilAShortOne() {
        PagedListActivity activity = Robolectric.buildActivity(PagedListActivity.class).setup().get();
        idle();

        assertEquals(25, activity.mAdapter.getData().size());
        assertEquals("row 24", activity.mAdapter.getItem(24));
        // pages 2 and 3 came from load-more; the short third page stopped it
        assertEquals(2, activity.loadMoreCalls);
    }

    @Test
    public void headerAndFooterDoNotShiftClickPositions() {
        PagedListActivity activity = Robolectric.buildActivity(PagedListActivity.class).setup().get();
        // Header and footer go in after the first page has loaded, so each row's adapter position
        // is one more than its data position.
        activity.mAdapter.addHeaderView(new TextView(activity));
        activity.mAdapter.addFooterView(new TextView(activity));
        idle();

        RecyclerView rv = activity.mRecycleView;
        // Adapter position 1 is the first row after the header and 4 is the fourth, so the
        // listener must report data positions 0 and 3. The getItem check confirms that position 3
        // maps to "row 3".
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        rv.findViewHolderForAdapterPosition(4).itemView.performClick();
        assertEquals(List.of(0, 3), activity.clicked);
        assertEquals("row 3", activity.mAdapter.getItem(activity.clicked.get(1)));
    }

    @Test
    public void longPressStartsDrag() {
        PagedListActivity activity = Robolectric.buildActivity(PagedListActivity.class).setup().get();
        final List<RecyclerView.ViewHolder> started = new ArrayList<>();
        // ItemDragCallback wraps the adapter, and the adapter is given the helper, so a long press
        // on a row can start a drag through it.
        ItemTouchHelper helper = new ItemTouchHelper(new ItemDragCallback(activity.mAdapter));
        helper.attachToRecyclerView(activity.mRecycleView);
        activity.mAdapter.setItemTouchHelper(helper);
        activity.mAdapter.setDragListener(new DragListener() {
            @Override
            public void onDragStart(RecyclerView.ViewHolder viewHolder) {
                started.add(viewHolder);
            }

            @Override
            public void onItemMoved(RecyclerView.ViewHolder s, RecyclerView.ViewHolder t) {
            }

            @Override
            public void onDragEnd(RecyclerView.ViewHolder viewHolder) {
            }
        });
        idle();

        RecyclerView.ViewHolder holder = activity.mRecycleView.findViewHolderForAdapterPosition(2);
        // performLongClick returns true only when a listener consumed the press. onDragStart must
        // then have received that same view holder.
        assertTrue(holder.itemView.performLongClick());
        assertEquals(List.of(holder), started);
    }
}
