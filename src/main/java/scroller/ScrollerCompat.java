/*
 * Scroller proxy backed by the plain Scroller, which has no overscroll or spring-back.
 */
package scroller;

import android.content.Context;
import android.widget.Scroller;

/**
 * ScrollerCompat扩展自ScrollerProxy类，基于Scroller实现。
 *
 */
public class ScrollerCompat extends ScrollerProxy {

	private Scroller scroller;

	public ScrollerCompat(Context context) {
		scroller = new Scroller(context);

	}

	@Override
	public boolean computeScrollOffset() {
		return scroller.computeScrollOffset();
	}

	@Override
	public void fling(int startX, int startY, int velocityX, int velocityY,
			int minX, int maxX, int minY, int maxY, int overX, int overY) {
		// Scroller takes no overscroll distances, so overX and overY are dropped and the fling
		// stays within minX to maxX and minY to maxY.
		scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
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
