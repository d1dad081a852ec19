/*
 * Checks the search screen against the stub server. Hot words load into a layout, and tapping one
 * searches at once. Typing a word and sending the keyboard's search action runs a new search whose
 * results load page by page. The page size is forced to 1 before setup, so the second result needs
 * a second page load and the end-of-list footer then shows.
 */
package com.quavivex.android.ILYReader.activity;

import static com.quavivex.android.ILYReader.fragment.MallTestSupport.await;
import static com.quavivex.android.ILYReader.fragment.MallTestSupport.findText;
import static com.quavivex.android.ILYReader.fragment.MallTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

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
 * The 2000dp-tall qualifier leaves room to lay out every result row and the footer without
 * scrolling.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class SearchActivityTest {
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
    public void hotWordsThenPagedResultsWithTheirCountOnEverySearch() throws Exception {
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class);
        // PAGE_SIZE is a private field of the base list activity. It is set by reflection on the
        // activity before setup, so even the first load uses one result per page.
        java.lang.reflect.Field f = BaseRecycleViewActivity.class.getDeclaredField("PAGE_SIZE");
        f.setAccessible(true);
        f.setInt(controller.get(), 1);
        SearchActivity a = controller.setup().get();
        ViewGroup hot = a.findViewById(R.id.fl_hot_search);
        // Waits for all five hot words to be added as children.
        await(() -> hot.getChildCount() == 5);

        // a hot word searches at once
        findText(hot, "星海").performClick();
        RecyclerView rv = a.findViewById(R.id.rv_base);
        await(() -> findText(rv, "星海信使") != null);
        // The count field shows the number of matches for this search.
        assertEquals("1", text(rv, R.id.tv_search_count));

        // a typed search pages one book at a time and shows its own count
        EditText word = a.findViewById(R.id.et_search_word);
        word.setText("信");
        // Fires the editor action that the keyboard's search key would send.
        word.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The second book and the no-more footer appear only after the list has requested a second
        // page.
        await(() -> findText(rv, "雪国来信") != null && findText(rv, "没有更多了") != null);
        assertNotNull(findText(rv, "星海信使"));
        // The count now shows the new search's total of two.
        assertEquals("2", text(rv, R.id.tv_search_count));
    }
}
