/*
 * Stands in for the activity that hosts a read view. open creates a view through ReadViewFactory
 * with the harness as its callback, lays it out at a fixed 480 by 800 and opens the book.
 * drawUntil then pumps the main looper and draws frames until a test's condition holds. The
 * callbacks record only what tests inspect, the count of page-size reports and the chapters
 * reported as needing payment; the other callbacks do nothing. The view field holds the latest
 * view opened, which drawUntil and NetReadTxtViewTest's tearDown use.
 */
package com.quavivex.android.ILYReader.reader.view;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.quavivex.android.ILYReader.reader.ReaderBook;

import reader.catalog.ChapterItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Opens a read view the way ReaderActivity does and records what it reports back. */
class ReadViewHarness implements ReadView.ReadViewCallback {
    final List<Integer> lockReports = new ArrayList<>();
    /** Pages reported as drawn (page, page count) */
    int pagesShown;
    ReadView view;
    /**
     * An off-screen canvas of the same 480 by 800 size; frames are drawn into it only to move the
     * view's drawing forward.
     */
    private final Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));

    ReadView open(Activity activity, ReaderBook book, int chapter, int position) {
        return open(activity, book, chapter, position, null);
    }

    ReadView open(Activity activity, ReaderBook book, int chapter, int position, String key) {
        view = ReadViewFactory.createReadView(activity, book, this);
        // Given no saved state, as on a fresh start, before layout and opening.
        view.restoreState(null);
        View content = view.getContentView();
        activity.setContentView(content);
        // Measuring and laying out exactly 480 by 800 before openBook gives the view a fixed area
        // to page the text into, so page counts do not vary between runs.
        content.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        content.layout(0, 0, 480, 800);
        // openBook reports success with 1; any other result fails the test at once.
        if (view.openBook(chapter, position, key) != 1) {
            fail("openBook failed");
        }
        return view;
    }

    /** Draws frames (page turns animate) until the condition holds (bounded wait). */
    void drawUntil(BooleanSupplier condition) throws InterruptedException {
        // The wait is bounded at 15 seconds. Each round idles the looper by 20 ms of simulated
        // time, draws a frame and checks the condition, then sleeps 20 ms of real time, which only
        // helps work running off the main looper.
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            view.getContentView().draw(canvas);
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    public void onPageSizeChanged(int page, int pageCount) {
        // Counts every report, not distinct pages; the tests only check that it is above 0.
        pagesShown++;
    }
    public void onLoadFinish() { }
    public boolean onDigestAction(int actionType, int begin, int end) { return false; }
    public void onProgressChanged(int progress, int maxProgress) { }

    /** As ReaderActivity: a paid chapter starts the purchase and is reported as handled. */
    public boolean onBookMarkToggle(int chapterIndex, boolean payRequired) {
        // Records and returns true only for a pay-required chapter; for chapter 2, this adds 2 to
        // lockReports.
        if (payRequired) {
            lockReports.add(chapterIndex);
        }
        return payRequired;
    }

    public void onPageChanged(int chapterIndex, int pageIndex) { }
    public void onChapterChanged(int chapterIndex) { }
    public void onChapterListLoaded(ArrayList<ChapterItem> chapterList) { }
    public void onLoadStart() { }
    public void onLinkClicked(String link) { }
    public void onReaderReset() { }
}
