/*
 * Keeps the state of one touch gesture in the down coordinates, down time and the tracking flag.
 * On the up event it decides whether the gesture was a tap. The caller must pass every event of
 * the gesture through handleEvent in order, because a down only counts if a tracked up follows it.
 * The cancel argument, an ACTION_CANCEL, or movement past the slop drops the gesture, and the next
 * down starts a new one.
 */
package com.quavivex.android.ILYReader.reader.widgets;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * 识别阅读页上的点按：按下与抬起间移动不超过阈值且时间够短。点按先交给 onCenterTap（菜单区），
 * 再交给 onSingleTap；被消费时给已收到按下事件的阅读页补一个取消事件。
 */
public class ClickDetector {

    public interface ClickListener {
        boolean onCenterTap(MotionEvent event);

        boolean onSingleTap(MotionEvent event);

        void forwardTouch(MotionEvent event);
    }

    /**
     * Compared against raw event coordinates, so this is in pixels with no density scaling.
     */
    private static final int TOUCH_SLOP = 16;

    private final ClickListener listener;
    private final boolean longPressEnabled;
    private float downX;
    private float downY;
    private long downTime;
    /**
     * True from a down until the finger leaves the slop, the gesture is cancelled, or the up is
     * handled. An up with no tracked down is never a tap.
     */
    private boolean tracking;

    public ClickDetector(ClickListener listener, boolean longPressEnabled) {
        this.listener = listener;
        this.longPressEnabled = longPressEnabled;
    }

    /**
     * @param cancel true 时放弃当前手势
     * @return 点按已被消费
     */
    public boolean handleEvent(MotionEvent event, boolean cancel) {
        if (cancel) {
            tracking = false;
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downTime = event.getEventTime();
                tracking = true;
                return false;
            case MotionEvent.ACTION_MOVE:
                // Each axis is checked on its own. A move of 10 px right and 10 px down stays
                // inside the 16 px slop, even though the straight-line distance is about 14 px. A
                // 17 px move on one axis ends tracking for the rest of the gesture.
                if (Math.abs(event.getX() - downX) > TOUCH_SLOP || Math.abs(event.getY() - downY) > TOUCH_SLOP) {
                    tracking = false;
                }
                return false;
            case MotionEvent.ACTION_UP:
                // With longPressEnabled the duration check is skipped, so a still press of any
                // length counts as a tap.
                boolean tap = tracking && (longPressEnabled
                        || event.getEventTime() - downTime < ViewConfiguration.getLongPressTimeout());
                tracking = false;
                // The || short-circuits, so onSingleTap runs only when onCenterTap returns false.
                if (tap && (listener.onCenterTap(event) || listener.onSingleTap(event))) {
                    // The copy keeps the up event's coordinates and time. It is recycled right
                    // after forwarding, so forwardTouch must not keep a reference to it.
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    listener.forwardTouch(cancelEvent);
                    cancelEvent.recycle();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                return false;
            default:
                return false;
        }
    }
}
