/*
 * Adds pinch scaling on top of the multi-pointer detector by giving each event to a platform
 * ScaleGestureDetector before the drag and fling handling. The scale callbacks forward each step
 * to the listener and keep scaleInProgress up to date, and isScaling reports that flag.
 */
package gesture;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * 对手势的检测：根据Froyo扩展缩放监听器
 */
@TargetApi(Build.VERSION_CODES.FROYO)
public class ScalingGestureDetector extends MultiPointerGestureDetector {
    protected final ScaleGestureDetector scaleDetector;
    private boolean scaleInProgress = false;

    public ScalingGestureDetector(Context context) {
        super(context);
        ScaleGestureDetector.OnScaleGestureListener mScaleListener = new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Returning true makes the platform detector measure afresh from here, so each
                // factor is relative to the previous scale event.
                listener.onScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                scaleInProgress = true;
                return true;
            }
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
            	// I 缩放开始时调用，返回true以继续处理缩放手势
                scaleInProgress = true;
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                scaleInProgress = false;
            }
        };
        scaleDetector = new ScaleGestureDetector(context, mScaleListener);
    }

    @Override
    public boolean isScaling() {
        return scaleInProgress;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The scale detector sees the event first; its result is ignored, and the base handler's
        // result is returned.
        scaleDetector.onTouchEvent(ev);
        return super.onTouchEvent(ev);
    }
}
