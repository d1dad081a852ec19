/*
 * OverScroller-based proxy whose computeScrollOffset advances the scroller with one direct call
 * and returns whether it is still moving.
 */
package scroller;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

/**
 * 类继承OverScrollerCompat，ICS及以上版本直接计算滚动偏移。
 * 
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class OverScrollerCompatIcs extends OverScrollerCompat {

	public OverScrollerCompatIcs(Context context) {
		super(context);
	}
	
	@Override
	public boolean computeScrollOffset() {
		return scroller.computeScrollOffset();
	}
}
