/*
 * Reads and writes the app's default SharedPreferences. The typed getter or putter is chosen from
 * the runtime class of the value or default. Anything other than Boolean, Integer, Long or Float
 * is kept as its toString text, so reads and writes of one key must use matching types.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 偏好设置读写，值的类型由写入值或默认值决定
 */
public final class PreferenceUtils {

    private PreferenceUtils() {}

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static void putPreference(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        // The order of the instanceof checks decides the stored type; for example, a Double 1.5
        // falls through to putString and is saved as the text "1.5".
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // A null value reaches putString as null, which the Android editor treats like
            // removing the key.
            editor.putString(key, value == null ? null : value.toString());
        }
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following getPreference already sees the new value.
        editor.apply();
    }

    /** 按默认值的类型读取；未写入过时返回默认值 */
    public static Object getPreference(Context context, String key, Object defValue) {
        SharedPreferences sp = prefs(context);
        // If the key holds a different type than defValue, the SharedPreferences getter throws
        // ClassCastException.
        if (defValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defValue);
        } else if (defValue instanceof Integer) {
            return sp.getInt(key, (Integer) defValue);
        } else if (defValue instanceof Long) {
            return sp.getLong(key, (Long) defValue);
        } else if (defValue instanceof Float) {
            return sp.getFloat(key, (Float) defValue);
        }
        // Any other default type, such as Double, is read back as a String, so the caller gets
        // text rather than a number.
        return sp.getString(key, defValue == null ? null : defValue.toString());
    }

    public static void removePreference(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }
}
