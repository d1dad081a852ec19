/*
 * Tests that LayoutController paginates text in the background while that text is still growing. A
 * task is started on an empty Block, and lines are appended only afterwards. finish() is called
 * after the last append. The test then polls the pages gathered by the callback until the last
 * page reaches the final character. Pages and callback threads go into synchronized lists because
 * the callback runs on another thread. The second test cancels the controller before any text
 * arrives and expects the task to report canceled with no pages delivered.
 */
package com.quavivex.lereader.core.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavivex.lereader.core.text.layout.Page;
import com.quavivex.lereader.core.text.style.StyleTextBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundLayoutTest {

    /**
     * Locks the list itself because isEmpty, size and get are separate calls, and a page added
     * between them could make the pair inconsistent; returns null while no page has arrived yet.
     */
    private static Page lastPage(List<Page> pages) {
        synchronized (pages) {
            return pages.isEmpty() ? null : pages.get(pages.size() - 1);
        }
    }

    @Test
    public void growingPlainTextIsLaidOutPageByPageInTheBackground() throws Exception {
        Block root = new Block(new StyleTextBuilder());
        List<Page> pages = Collections.synchronizedList(new ArrayList<Page>());
        List<Thread> threads = Collections.synchronizedList(new ArrayList<Thread>());
        // layout returns its task at once, while root is still empty; pages for text appended
        // later must still reach this callback.
        LayoutController.Task task = new LayoutController().layout(root, HtmlChapterLayoutTest.setting(),
                (t, page, total) -> {
                    threads.add(Thread.currentThread());
                    pages.add(page);
                });
        for (int i = 0; i < 150; i++) {
            root.append("　　第" + i + "行：夜深了，街上的灯一盏一盏熄灭，只剩下风声。\n");
        }
        task.finish();

        long deadline = System.currentTimeMillis() + 20000;
        // Polls every 20 ms for up to 20 s. Page end indexes are inclusive, so root.length() - 1,
        // the last character, means the whole text has been paginated.
        while ((lastPage(pages) == null || lastPage(pages).getEndIndex() < root.length() - 1)
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(root.length() - 1, lastPage(pages).getEndIndex());
        // Every page must have been delivered on a thread other than the test thread.
        assertTrue(!threads.contains(Thread.currentThread()));
        HtmlChapterLayoutTest.assertPagesHoldTextInOrder(root, new ArrayList<Page>(pages));
    }

    @Test
    public void canceledLayoutReportsNoMorePages() throws Exception {
        Block root = new Block(new StyleTextBuilder());
        List<Page> pages = Collections.synchronizedList(new ArrayList<Page>());
        LayoutController controller = new LayoutController();
        LayoutController.Task task = controller.layout(root, HtmlChapterLayoutTest.setting(), (t, page, total) -> pages.add(page));
        controller.cancel();
        for (int i = 0; i < 100; i++) {
            root.append("第" + i + "行：夜深了，街上的灯一盏一盏熄灭。\n");
        }
        task.finish();
        // Leaves the background thread 300 ms so that any page it still delivered would show up in
        // the list.
        Thread.sleep(300);
        assertTrue(task.isCanceled());
        assertTrue(pages.isEmpty());
    }
}
