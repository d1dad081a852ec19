package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * 设备信息
 */
public final class DeviceUtils {

    private DeviceUtils() {}

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @SuppressWarnings("MissingPermission")
    public static String getImsi(Context context) {
        try {
            return telephony(context).getSubscriberId();
        } catch (SecurityException e) {
            return null;
        }
    }

    @SuppressWarnings("MissingPermission")
    public static String getImei(Context context) {
        try {
            return telephony(context).getDeviceId();
        } catch (SecurityException e) {
            return null;
        }
    }

    public static String getSimCode(Context context) {
        return telephony(context).getSimOperator();
    }

    public static String getMobileOperator(Context context) {
        return telephony(context).getNetworkOperatorName();
    }

    public static String getIp(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        if (info == null || info.getIpAddress() == 0) {
            return null;
        }
        int ip = info.getIpAddress();
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
    }

    public static String getDeviceId(Context context) {
        String id = getImei(context);
        return StringUtils.isBlank(id)
                ? Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) : id;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getTerminalType() {
        return "android";
    }

    public static String getTerminalBrand() {
        return Build.BRAND;
    }

    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info == null ? "none" : info.getTypeName();
    }
}
