/*
 * Exercises NetReadTxtView, which the harness returns for these online books with format type "2",
 * against StubServer. The tests cover paging across chapters, the chapter cache, conversion to
 * traditional characters, long-press selection, digest highlighting, bookmarks and the report of a
 * locked chapter. setUp resets shared singletons, starts the server and builds an activity. Every
 * test opens a book through the shared harness, which waits until at least one page has been
 * reported drawn. tearDown releases the harness's view and stops the server.
 */
package com.quavivex.android.ILYReader.reader.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.quavivex.android.ILYReader.bean.BookDigestsSpan;
import com.quavivex.android.ILYReader.reader.ReaderBook;

import bookmark.Singletons;
import bookmark.reader.BookMarkManager;
import converter.TextConverter;
import selection.TextStyle;
import server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetReadTxtViewTest {
    private StubServer server;
    private Activity activity;
    private final ReadViewHarness harness = new ReadViewHarness();

    @Before
    public void setUp() {
        // no account or bookmark left by an earlier test class
        Singletons.reset();
        server = StubServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        harness.view.release();
        server.stop();
    }

    /**
     * The out id is the id prefixed with "out". Passing false for ordered is what the
     * locked-chapter test does for book 1002.
     */
    private static ReaderBook book(String id, boolean ordered) {
        ReaderBook book = new ReaderBook();
        book.setBookId(id);
        book.setOutBookId("out" + id);
        book.outBookType = 1;
        book.setBookFormatType("2");
        book.setOnline(true);
        book.setOrder(ordered);
        book.setFeeType("1");
        return book;
    }

    /**
     * Waiting for pagesShown > 0, which the harness counts in onPageSizeChanged, means the
     * returned view has already laid out and drawn its first page.
     */
    private NetReadTxtView open(String id, boolean ordered, int chapter) throws Exception {
        NetReadTxtView view = (NetReadTxtView) harness.open(activity, book(id, ordered), chapter, 0);
        harness.drawUntil(() -> harness.pagesShown > 0);
        return view;
    }

    @Test
    public void onlineTextBookPagesThroughAChapterIntoTheNext() throws Exception {
        NetReadTxtView view = open("1001", true, 0);
        assertTrue(view.getCurPageContent(), view.getCurPageContent().contains("清晨的雾还没有散"));
        // the chapter stays cached for the next open
        File cache = new File(activity.getCacheDir(), "1001/0");
        // The cache file holds the chapter as UTF-8 text, so it can be searched directly for the
        // same phrase seen on the page.
        assertTrue(new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8).contains("清晨的雾还没有散"));
        int pages = view.getMaxReadProgress();
        for (int i = 1; i < pages; i++) {
            // Each setNightMode(true) call is followed by a wait until progress equals i, so the
            // loop steps through pages 1 to pages - 1 of chapter 0 one at a time.
            view.setNightMode(true);
            int page = i;
            harness.drawUntil(() -> view.getCurReadProgress() == page);
        }
        // One more call past the last page is expected to land in chapter index 1; the wait also
        // requires that chapter to have a positive page count.
        view.setNightMode(true);
        harness.drawUntil(() -> view.getCurChapterIndex() == 1 && view.getMaxReadProgress() > 0);
        assertTrue(view.getCurPageContent(), view.getCurPageContent().contains("渡口的老船夫"));
        // After refresh the view is expected to be back at chapter index 0, the chapter it was
        // opened at.
        view.refresh();
        harness.drawUntil(() -> view.getCurChapterIndex() == 0);
    }

    @Test
    public void switchesToTraditionalCharacters() throws Exception {
        NetReadTxtView view = open("1001", true, 0);
        // Keeps the current text size and line spacing and passes false as the third argument;
        // after this the page is expected to show the converted text.
        view.applyTextConfig(view.textPaint.getTextSize(), view.textConfig.getLineSpace(), false);
        String traditional = TextConverter.getInstance().convert("清晨的雾还没有散");
        // Without this guard, a converter that left the phrase unchanged would let the later wait
        // pass without proving any conversion.
        assertFalse(traditional.equals("清晨的雾还没有散"));
        // The null check lets the wait keep polling while no page content is available yet.
        harness.drawUntil(() -> view.getCurPageContent() != null && view.getCurPageContent().contains(traditional));
    }

    @Test
    public void selectsTextByLongPressAndDrag() throws Exception {
        NetReadTxtView view = open("1001", true, 0);
        Rect r = view.getContentRect();
        Paint.FontMetrics fm = view.textPaint.getFontMetrics();
        // y lies in the first text line: half the font's bottom-to-top height below the content
        // top, minus 2 pixels.
        float y = r.top + (fm.bottom - fm.top) / 2 - 2;
        float size = view.textPaint.getTextSize();
        long t = SystemClock.uptimeMillis();
        // A DOWN alone is not consumed and returns false; selection is expected to begin only
        // after the long-press timeout passes.
        assertFalse(view.handleTouchSelection(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.left + 2, y, 0), null));
        // Idling the main looper 100 ms past the system long-press timeout lets any long-press
        // timer the view scheduled there fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        assertTrue(view.getTextSelectHandler().isSelecting());
        // The drag ends 3.5 text sizes right of the content's left edge, covering about three or
        // four characters; for example, a 40-pixel size puts x at left + 140.
        assertTrue(view.handleTouchSelection(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_MOVE, r.left + size * 3.5f, y, 0), null));
        assertTrue(view.handleTouchSelection(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, r.left + size * 3.5f, y, 0), null));
        String selected = view.getTextSelectHandler().getSelectedText();
        // The long press began at left + 2 in the first line, so the selection has to start at the
        // page's first character and span more than one character.
        assertTrue(selected, selected.length() > 1 && view.getCurPageContent().startsWith(selected));
    }

    @Test
    public void readAloudHighlightCoversTheSpokenText() throws Exception {
        NetReadTxtView view = open("1001", true, 0);
        Rect r = view.getContentRect();
        // cell takes the text size as a character's width and height. lineHeight, the font spacing
        // plus the configured line space, is the step from one line's top to the next.
        int cell = (int) view.textPaint.getTextSize();
        int lineHeight = (int) (view.textPaint.getFontSpacing() + view.textConfig.getLineSpace());
        Bitmap before = page(view);
        // the first two characters of the page, as read-aloud marks the words it speaks
        view.highlightDigest(new BookDigestsSpan(TextStyle.HIGHLIGHT), 0, 2);
        Bitmap after = page(view);
        // Highlighting characters 0 to 2 changes pixels in the first character cell; the next
        // check shows the cell one line lower is untouched, so the highlight stays on the first
        // line.
        assertTrue(changed(before, after, r.left, r.top, cell));
        assertFalse(changed(before, after, r.left, r.top + lineHeight, cell));
    }

    private static Bitmap page(NetReadTxtView view) {
        // 480 by 800 matches the size the harness lays the content view out at.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        view.getContentView().draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Whether a pixel changed in the upper half of the character cell at (left, top) */
    private static boolean changed(Bitmap before, Bitmap after, int left, int top, int cell) {
        // Scans x from left to left + cell - 1 and y from top to top + cell/2 - 1, returning at
        // the first differing pixel; a cell of 40 checks a 40 by 20 block.
        for (int x = left; x < left + cell; x++) {
            for (int y = top; y < top + cell / 2; y++) {
                if (before.getPixel(x, y) != after.getPixel(x, y)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void bookmarkIconShowsOnAMarkedPage() throws Exception {
        NetReadTxtView view = open("1001", true, 0);
        // The shared singletons were reset, so nothing is drawable at (0, 0) until the bookmark
        // that findBookMark returns for "u1" is added.
        assertFalse(view.canDrawBookmark(0, 0));
        BookMarkManager.getInstance().addBookMark(view.findBookMark("u1"));
        assertTrue(view.canDrawBookmark(0, 0));
        // Releasing the manager keeps this bookmark from reaching later tests that use the same
        // singleton.
        BookMarkManager.getInstance().release();
    }

    @Test
    public void lockedChapterIsReportedInsteadOfShown() throws Exception {
        // 1002 charges from its third chapter on
        NetReadTxtView view = open("1002", false, 1);
        // Calls setNightMode(false) until the view stands on the last page of chapter 1; progress
        // counts from 0, so the last page is the max progress minus 1.
        while (view.getCurReadProgress() + 1 < view.getMaxReadProgress()) {
            view.setNightMode(false);
        }
        // Moving past the last page would lead into chapter index 2, which is charged. The view is
        // expected to stay at index 1, report itself locked, and have reported 2 through the
        // harness callback.
        view.setNightMode(true);
        assertEquals(1, view.getCurChapterIndex());
        assertTrue(view.isLocked());
        assertEquals(2, (int) harness.lockReports.get(0));
    }
}
