/*
 * Turns single-pointer touch events into drag offsets and fling velocities for an
 * OnGestureListener. A down event starts a VelocityTracker and records the position. Moves beyond
 * the touch slop start a drag and report each step's offset. An up event during a drag measures
 * velocity and may report a fling. Subclasses share lastX and lastY and override getEventX and
 * getEventY to choose which pointer is read.
 */
package gesture;

import android.content.Context;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * 对手势的检测：适用于Android 1.5-1.6（Cupcake-Donut）的版本
 * 
 */
public class CupcakeGestureDetector implements GestureDetector {
	private static final String TAG = "CupcakeGestureDetector";
	float lastX;
	float lastY;
	
	/**
	 * 触摸事件下发的速度检测器类，是android中用于控制快速滑动的控件
	 */
    private VelocityTracker velocityTracker;
    private boolean dragging;

    /**
     * 定义的最小有效滑动速度
     */
    final float minFlingVelocity;
    /**
     * 定义的不被视为滑动的最小移动距离
     */
    final float touchSlop;

    protected OnGestureListener listener;

    @Override
	public void setListener(OnGestureListener listener){
    	this.listener = listener;
    }
    
	public CupcakeGestureDetector(Context context) {
		final ViewConfiguration configuration = ViewConfiguration.get(context);
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		touchSlop = configuration.getScaledTouchSlop();
	}

	/**
	 * Reads the primary pointer; subclasses override this to read another one.
	 */
	float getEventX(MotionEvent event) {
		return event.getX();
	}

	float getEventY(MotionEvent event) {
		return event.getY();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The raw action is switched on, so pointer down and up actions, which carry index bits,
		// match none of these cases.
		switch (ev.getAction()) {
		// 监听屏幕被单点触摸
		case MotionEvent.ACTION_DOWN:
			// I 初始化速度跟踪器
            velocityTracker = VelocityTracker.obtain();
            if (null != velocityTracker) {
                velocityTracker.addMovement(ev);
            } else {
                Log.i(TAG, "Velocity tracker is null");
            }

            // I 初始化坐标点
			lastX = getEventX(ev);
            lastY = getEventY(ev);
            // I 重置滑动状态
            dragging = false;
			break;
		// 手指离开屏幕
	    case MotionEvent.ACTION_UP:
            if (dragging) {
                if (null != velocityTracker) {
                	// I 更新坐标点
                	lastX = getEventX(ev);
                    lastY = getEventY(ev);
                    // I 更新当前状态到速度跟踪器
                    velocityTracker.addMovement(ev);
                    // A unit of 1000 gives velocities in pixels per second.
                    velocityTracker.computeCurrentVelocity(1000);
                 // I 计算x,y方向的速度
                    final float vX = velocityTracker.getXVelocity(), vY = velocityTracker.getYVelocity();
                    // Only the faster axis is tested. With vX -1200, vY 300 and minFlingVelocity
                    // 50 the test passes, and the velocities are passed negated as onFling(lastX,
                    // lastY, 1200, -300).
                    if (Math.max(Math.abs(vX), Math.abs(vY)) >= minFlingVelocity) {
                        listener.onFling(lastX, lastY, -vX, -vY);
                    }
                }
            }
            // I 回收速度跟踪器，清空数据
            if (null != velocityTracker) {
                velocityTracker.recycle();
                velocityTracker = null;
            }
			break;
		case MotionEvent.ACTION_MOVE:
			final float x = getEventX(ev);
			final float y = getEventY(ev);
			// Before the drag starts, lastX and lastY stay at the down point, so the slop test
			// measures total travel. With touchSlop 8, a move to (3,4) gives distance 5 and no
			// drag. A later move to (6,8) gives 10, which starts the drag and reports onDrag(6,
			// 8).
			final float dx = x - lastX, dy = y - lastY;
            if (!dragging) {
            	// I 移动距离达到最小滑动距离时才视为拖动
                dragging = FloatMath.sqrt((dx * dx) + (dy * dy)) >= touchSlop;
            }
            if (dragging) {
                listener.onDrag(dx, dy);
                lastX = x;
                lastY = y;
                // I 当前是触摸移动的处理，更新速度跟踪器
                if (null != velocityTracker) {
                    velocityTracker.addMovement(ev);
                }
            }

			break;
		case MotionEvent.ACTION_CANCEL:
			// I 回收速度跟踪器，清空数据
			if (null != velocityTracker) {
                velocityTracker.recycle();
                velocityTracker = null;
            }
			break;
		}
		return true;
	}

	@Override
	public boolean isScaling() {
		// This detector never recognises a scale gesture.
		return false;
	}
}
