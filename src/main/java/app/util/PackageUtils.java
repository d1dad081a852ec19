/*
 * Looks up the PackageInfo of the running app through the PackageManager with no extra flags, and
 * returns null when the lookup throws NameNotFoundException.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * 本应用的包信息
 */
public final class PackageUtils {

    private PackageUtils() {}

    public static PackageInfo getCurrentPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
