/*
 * Extends the single-pointer detector so that it follows one active pointer through multi-touch.
 * Each event first updates the active pointer ID and its index in that event, and then the base
 * class runs, reading coordinates at that index. When the active finger lifts while another stays
 * down, that other pointer takes over, and lastX and lastY move to its position so the next drag
 * offset does not jump.
 */
package gesture;

import android.annotation.TargetApi;
import android.content.Context;
import android.view.MotionEvent;

/**
 * 对手势的检测：Eclair的版本。对Cupcake的版本进行了扩展，支持多点触摸
 *
 */
@TargetApi(5)
public class MultiPointerGestureDetector extends CupcakeGestureDetector {
    private static final int INVALID_POINTER_ID = -1;
    /**
     * 活动状态的指针Id
     */
    private int activePointerId = INVALID_POINTER_ID;
    /**
     * 活动状态的指针索引
     */
    private int activePointerIndex = 0;

    public MultiPointerGestureDetector(Context context) {
        super(context);
    }

    @Override
    float getEventX(MotionEvent event) {
        // If reading at the active index throws, the primary pointer's coordinate is used instead.
        try {
            return event.getX(activePointerIndex);
        } catch (Exception e) {
            return event.getX();
        }
    }

    @Override
    float getEventY(MotionEvent event) {
        try {
            return event.getY(activePointerIndex);
        } catch (Exception e) {
            return event.getY();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            // I 第一个手指按下
            case MotionEvent.ACTION_DOWN:
                activePointerId = ev.getPointerId(0);
                break;
            // I 最后一个手指离开屏幕
            case MotionEvent.ACTION_UP:
                activePointerId = INVALID_POINTER_ID;
                break;
            // I 多点触摸中，取消触摸
            case MotionEvent.ACTION_CANCEL:
                activePointerId = INVALID_POINTER_ID;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The lifted pointer's index is held in the high action bits: an action of 0x0106
                // gives index 1.
                final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = ev.getPointerId(pointerIndex);
                if (pointerId == activePointerId) {
                	// I 活动指针抬起，选择另一个指针作为活动指针
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    activePointerId = ev.getPointerId(newPointerIndex);
                    // lastX,lastY确保从新一个点开始处理。
                    lastX = ev.getX(newPointerIndex);
                    lastY = ev.getY(newPointerIndex);
                }
                break;
        }
        // I 更新激活指针的索引。
        activePointerIndex = ev.findPointerIndex(activePointerId != INVALID_POINTER_ID ? activePointerId : 0);
        return super.onTouchEvent(ev);
    }
}
