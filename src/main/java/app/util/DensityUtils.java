package app.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * dp 转 px
 */
public final class DensityUtils {

    private DensityUtils() {}

    public static int dp2px(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /** 无 Context 时按系统屏幕密度换算 */
    public static int dp2px(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                Resources.getSystem().getDisplayMetrics());
    }
}
