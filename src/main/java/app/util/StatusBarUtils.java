/*
 * Paints the status bar on Lollipop and later with a colour darkened by the given black alpha,
 * computed per channel in code rather than drawn as an overlay.
 */
package app.util;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

/**
 * 状态栏着色
 */
public final class StatusBarUtils {

    private StatusBarUtils() {}

    /**
     * 状态栏设为 color，再叠加透明度为 alpha（0-255）的黑色
     */
    public static void setStatusBarColorWithAlpha(Activity activity, int color, int alpha) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Window window = activity.getWindow();
        // Translucent status must be cleared and system bar backgrounds drawn, or
        // setStatusBarColor has no visible effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // keep scales each channel: alpha 51 gives keep 0.8, so red 200 becomes 160. Alpha 0 keeps
        // the colour, 255 gives black, and Color.rgb makes the result opaque.
        float keep = 1 - alpha / 255f;
        window.setStatusBarColor(Color.rgb((int) (Color.red(color) * keep),
                (int) (Color.green(color) * keep), (int) (Color.blue(color) * keep)));
    }
}
