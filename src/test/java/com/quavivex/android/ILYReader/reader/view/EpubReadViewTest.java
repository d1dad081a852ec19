/*
 * Drives a ReadView through ReadViewHarness against three sources: an epub written by EpubFixture,
 * the same kind of epub encrypted with a key, and an online book served by StubServer. Each test
 * builds a ReaderBook, opens it in a Robolectric activity at a chapter and position, then draws
 * frames with drawUntil until the view reports the expected content, page or chapter. Every test
 * releases its view at the end. The online test stops the server in a finally block, so a failed
 * assertion does not leave the server running.
 */
package com.quavivex.android.ILYReader.reader.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.quavivex.android.ILYReader.reader.ReaderBook;
import com.quavivex.lereader.core.bookformats.EpubFixture;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import bookmark.Singletons;
import server.StubServer;

import java.io.File;

/**
 * Native graphics mode makes Robolectric use real Android graphics, which the page layout and the
 * frame drawing in these tests depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EpubReadViewTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        // no account left by an earlier test class
        Singletons.reset();
    }

    /** A tap on the right third, as ReaderActivity forwards it */
    private static void tapRightEdge(ReadView view) {
        // x sits 10 pixels inside the right edge of the content view; the harness lays the view
        // out 480 wide, so x comes to 470.
        int x = view.getContentView().getWidth() - 10;
        long t = SystemClock.uptimeMillis();
        // Down and up share the same x and y and are 50 ms apart, so the pair reads as a short tap
        // rather than a drag or a long press.
        view.handleTouch(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 300, 0));
        view.handleTouch(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 300, 0));
    }

    @Test
    public void epubFilePagesThroughItsChapters() throws Exception {
        // The opening is followed by a 16-character line repeated 40 times, 640 characters in all,
        // so the chapter spans more than one page at 480 by 800; the check that pages is above 1
        // depends on this.
        String first = "第一章开头。" + "春风又绿江南岸，明月何时照我还。".repeat(40);
        File file = EpubFixture.write(tmp.newFile("b.epub"), first, "第二章开头。");
        ReaderBook book = new ReaderBook();
        book.setBookId("2001");
        book.setBookFormatType("1");
        book.setBookType("0");
        book.setPath(file.getPath());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReadViewHarness harness = new ReadViewHarness();
        // Chapter 0 at position 0 opens at the start of the book; this overload passes no key for
        // the unencrypted file.
        ReadView view = harness.open(activity, book, 0, 0);

        // Content is read only once a page has actually been drawn, not on the first frames.
        harness.drawUntil(() -> !view.isPageEmpty());
        assertEquals("第一章", view.getCurrentCatalog().getTitle());
        assertTrue(view.getCurPageContent(), view.getCurPageContent().startsWith("第一章开头"));
        // The result is used as the chapter's page count. Starting on page 0, pages - 1 taps reach
        // the last page, and each tap waits for the progress to equal the page just reached; with
        // 3 pages, two taps reach pages 1 and 2.
        int pages = view.getMaxReadProgress();
        assertTrue("pages " + pages, pages > 1);
        for (int i = 1; i < pages; i++) {
            tapRightEdge(view);
            int page = i;
            harness.drawUntil(() -> view.getCurReadProgress() == page);
        }
        // One more tap on the last page is expected to cross into chapter index 1. The wait also
        // requires a non-empty page, so content is read only after something is drawn.
        tapRightEdge(view);
        harness.drawUntil(() -> view.getCurChapterIndex() == 1 && !view.isPageEmpty());
        assertTrue(view.getCurPageContent(), view.getCurPageContent().contains("第二章开头"));
        view.release();
    }

    @Test
    public void encryptedEpubIsReadWithItsKey() throws Exception {
        // The fourth argument encrypts both chapters and the stylesheet with this key; the same
        // string has to reach openBook below for the text to be readable.
        File file = EpubFixture.write(tmp.newFile("e.epub"), "加密的第一章。", "加密的第二章。", "secret");
        ReaderBook book = new ReaderBook();
        book.setBookId("2002");
        book.setBookFormatType("1");
        book.setBookType("0");
        book.setPath(file.getPath());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReadViewHarness harness = new ReadViewHarness();
        ReadView view = harness.open(activity, book, 0, 0, "secret");

        harness.drawUntil(() -> !view.isPageEmpty());
        assertTrue(view.getCurPageContent(), view.getCurPageContent().contains("加密的第一章"));
        view.release();
    }

    @Test
    public void onlineBookReadsItsChaptersFromTheServer() throws Exception {
        StubServer server = StubServer.start();
        try {
            ReaderBook book = new ReaderBook();
            book.setBookId("1001");
            book.setBookFormatType("1");
            book.setBuilder("quavivex");
            book.setOnline(true);
            book.setOrder(true);
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            ReadViewHarness harness = new ReadViewHarness();
            // Opens at chapter index 1, with "k" passed as the key, so the first drawn page should
            // come from that chapter as served by StubServer.
            ReadView view = harness.open(activity, book, 1, 0, "k");

            harness.drawUntil(() -> !view.isPageEmpty());
            assertEquals(1, view.getCurChapterIndex());
            assertTrue(view.getCurPageContent(), view.getCurPageContent().contains("渡口的老船夫"));
            // kept encrypted with the book key
            assertTrue(new File(activity.getCacheDir(), "1001/1").length() > 0);
            view.release();
        } finally {
            server.stop();
        }
    }
}
