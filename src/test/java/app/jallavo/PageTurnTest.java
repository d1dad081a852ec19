/*
 * Robolectric tests of the page-turn animations made by ScrollPageAnimation.create, using a fake
 * PageProvider that records the page indexes drawn and each onPageTurned report. A test starts a
 * turn with turnPage or with a series of touch events. It then draws frame by frame, moving the
 * main looper 16 ms each time until draw returns false, and checks the pages drawn, the turns
 * reported and isTurning. The tests expect index 0 for the current page, 1 for the next and -1 for
 * the previous.
 */
package app.jallavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PageTurnTest {

    /**
     * A fake with a fixed 480x800 white page. drawn is a set because every frame redraws the same
     * pages, while turned is a list so that a duplicate report would show.
     */
    static class Pages implements PageProvider {
        final Set<Integer> drawn = new HashSet<Integer>();
        final List<Boolean> turned = new ArrayList<Boolean>();

        public void drawPage(Canvas canvas, int index) {
            drawn.add(index);
        }

        public int getPageBackgroundColor() {
            return 0xffffffff;
        }

        public void recycle() {
        }

        public int getWidth() {
            return 480;
        }

        public int getHeight() {
            return 800;
        }

        public void onPageTurned(boolean nextPage) {
            turned.add(nextPage);
        }
    }

    /** 一帧一帧地推进动画直到结束，返回帧数 */
    private static int runToEnd(ScrollPageAnimation animation, Pages pages) {
        // The canvas matches the provider's 480x800 size.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        int frames = 0;
        // draw returns true while the animation still wants frames. The 200-frame cap keeps a test
        // from looping forever.
        while (animation.draw(canvas, pages) && frames < 200) {
            // Moving the looper clock by about one frame lets time-based scrolling progress
            // between draws.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            frames++;
        }
        return frames;
    }

    private static void touch(ScrollPageAnimation animation, Pages pages, int action, float x) {
        // Every event uses down time 0 and a fixed y of 600, so only the action and x differ
        // between calls.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 600, 0);
        animation.dispatchTouchEvent(event, pages);
        event.recycle();
    }

    @Test
    public void slideTurnDrivenToItsEndDrawsBothPages() {
        ScrollPageAnimation animation = ScrollPageAnimation.create(RuntimeEnvironment.getApplication(),
                ScrollPageAnimation.TYPE_SLIDE);
        Pages pages = new Pages();
        animation.turnPage(true, pages);

        // More than three frames shows the turn was animated rather than jumping straight to its
        // end.
        assertTrue(runToEnd(animation, pages) > 3);
        assertEquals(new HashSet<Integer>(java.util.Arrays.asList(0, 1)), pages.drawn);
        assertEquals(java.util.Collections.singletonList(true), pages.turned);
        assertFalse(animation.isTurning());
    }

    @Test
    public void curlDraggedBackwardTurnsToThePreviousPage() {
        ScrollPageAnimation animation = ScrollPageAnimation.create(RuntimeEnvironment.getApplication(),
                ScrollPageAnimation.TYPE_CURL);
        Pages pages = new Pages();
        // A rightward drag from 100 to 300 is a backward turn, so page -1 is drawn and false is
        // reported.
        touch(animation, pages, MotionEvent.ACTION_DOWN, 100);
        touch(animation, pages, MotionEvent.ACTION_MOVE, 200);
        touch(animation, pages, MotionEvent.ACTION_MOVE, 300);
        touch(animation, pages, MotionEvent.ACTION_UP, 300);

        runToEnd(animation, pages);
        assertEquals(new HashSet<Integer>(java.util.Arrays.asList(0, -1)), pages.drawn);
        assertEquals(java.util.Collections.singletonList(false), pages.turned);
    }

    @Test
    public void dragThatTurnsBackIsCanceled() {
        ScrollPageAnimation animation = ScrollPageAnimation.create(RuntimeEnvironment.getApplication(),
                ScrollPageAnimation.TYPE_SLIDE);
        Pages pages = new Pages();
        // The drag goes left by 200, then back right by 50 before release. Ending against the
        // turn's direction cancels it, so nothing is reported and nothing is left turning.
        touch(animation, pages, MotionEvent.ACTION_DOWN, 400);
        touch(animation, pages, MotionEvent.ACTION_MOVE, 200);
        touch(animation, pages, MotionEvent.ACTION_MOVE, 250);
        touch(animation, pages, MotionEvent.ACTION_UP, 250);

        runToEnd(animation, pages);
        assertTrue(pages.turned.isEmpty());
        assertFalse(animation.isTurning());
    }
}
