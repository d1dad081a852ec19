/*
 * Common contract for touch detectors: feed events, query scaling and attach the listener.
 */
package gesture;

import android.view.MotionEvent;

/**
 * 不同版本的Android对于手势的检测接口
 *
 */
public interface GestureDetector {
	
    boolean onTouchEvent(MotionEvent ev);

	boolean isScaling();

	/**
	 * Set listener.
	 */
	void setListener(OnGestureListener listener);

}
