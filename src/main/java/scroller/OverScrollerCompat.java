/*
 * Scroller proxy backed by OverScroller, so flings can run past their bounds and spring back. Each
 * method passes through to the wrapped scroller, which subclasses reach through the protected
 * field.
 */
package scroller;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.widget.OverScroller;

/**
 * Android 2.3之前API只有Scroller类，而Scroller在滑动超过边界，边界无回弹。
 * 在Android 2.3以上版本有一个OverScroller支持，类似于Scroller，多了回弹效果。
 * OverScrollerCompat基于OverScroller实现，用于2.3以及更高版本。
 * 这个扩展的类同样继承自ScrollerProxy，使用上对于已有的代码没有影响。
 * 
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class OverScrollerCompat extends ScrollerProxy {

	protected OverScroller scroller;
	private boolean scrollPending = false;

	public OverScrollerCompat(Context context) {
		scroller = new OverScroller(context);
	}

	@Override
	public boolean computeScrollOffset() {
		if (scrollPending) {
			scroller.computeScrollOffset();
			scrollPending = false;
		}
		// Advances the animation and returns true while it is still running.
		return scroller.computeScrollOffset();
	}

	@Override
	public void fling(int startX, int startY, int velocityX, int velocityY,
			int minX, int maxX, int minY, int maxY, int overX, int overY) {
		// overX and overY are passed on as the distance a fling may travel beyond its minimum and
		// maximum bounds.
		scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, overX, overY);
	}

	@Override
	public void forceFinished(boolean finished) {
		scroller.forceFinished(finished);
	}

	@Override
	public boolean isFinished() {
		return scroller.isFinished();
	}

	@Override
	public int getCurrX() {
		return scroller.getCurrX();
	}

	@Override
	public int getCurrY() {
		return scroller.getCurrY();
	}
}
