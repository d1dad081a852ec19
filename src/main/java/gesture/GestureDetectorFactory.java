/*
 * Picks a detector by platform level and attaches the listener. Below Eclair it uses the
 * single-pointer detector, below Froyo the multi-pointer one, and otherwise the scaling one, so a
 * level 7 device gets MultiPointerGestureDetector.
 */
package gesture;

import android.content.Context;
import android.os.Build;

public final class GestureDetectorFactory {
	/**
	 * 帮助类：根据不同的Android版本创建不同的手势检测
	 * @param context
	 * @param listener
	 */
	  public static GestureDetector create(Context context, OnGestureListener listener) {
		GestureDetector result;

	        final int sdkVersion = Build.VERSION.SDK_INT;
	        if (sdkVersion < Build.VERSION_CODES.ECLAIR) {
	            result = new CupcakeGestureDetector(context);
	        } else if (sdkVersion < Build.VERSION_CODES.FROYO) {
	            result = new MultiPointerGestureDetector(context);
	        } else {
	            result = new ScalingGestureDetector(context);
	        }

	        result.setListener(listener);

	        return result;
	    }
}
