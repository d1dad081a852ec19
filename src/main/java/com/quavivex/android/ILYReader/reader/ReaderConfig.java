/*
 * Reads and writes reader settings directly in two SharedPreferences files, one for display
 * settings and one for voice settings. Every getter reads its file and every setter writes with
 * apply(), so this object caches no values. It also applies the brightness and full-screen flags
 * to a given Window.
 */
package com.quavivex.android.ILYReader.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Window;
import android.view.WindowManager;

/**
 * 阅读设置：亮度、主题（1 为夜间）、翻页方式、字号、简繁、行距、朗读的发音人、语速与定时。
 * 发音人与语速存在朗读器自己的设置文件里（SpeechPlayer 启动时读取）。
 */
public class ReaderConfig {

    private static final String PREFS_NAME = "reader_config";
    /** 与 SpeechPlayer 共用 */
    private static final String VOICE_PREFS_NAME = "read_setting_prefs";

    private final SharedPreferences prefs;
    private final SharedPreferences voicePrefs;

    /** 设置都在偏好文件里，每次取用都读到最新值 */
    public static ReaderConfig getInstance(Context context) {
        return new ReaderConfig(context);
    }

    private ReaderConfig(Context context) {
        // Mode 0 is MODE_PRIVATE.
        prefs = context.getSharedPreferences(PREFS_NAME, 0);
        voicePrefs = context.getSharedPreferences(VOICE_PREFS_NAME, 0);
    }

    /** 阅读时全屏，不显示状态栏 */
    public void applyStatusBar(Window window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /** 亮度 0..255；0 为跟随系统 */
    public int getBrightness() {
        return prefs.getInt("brightness", 0);
    }

    public void setBrightness(int brightness) {
        // apply() writes to disk asynchronously, but getters on the same SharedPreferences see the
        // new value at once.
        prefs.edit().putInt("brightness", brightness).apply();
    }

    /**
     * Does the same as setBrightness and writes the same key.
     */
    public void saveBrightness(int brightness) {
        setBrightness(brightness);
    }

    public void applyBrightness(int brightness, Window window) {
        WindowManager.LayoutParams lp = window.getAttributes();
        // A stored value of 0 or less means the system brightness; otherwise 0..255 scales to
        // 0..1, so 128 gives about 0.50.
        lp.screenBrightness = brightness <= 0 ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE : brightness / 255f;
        window.setAttributes(lp);
    }

    /** 主题：0、2..5 为背景色，1 为夜间 */
    public int getThemeMode() {
        return prefs.getInt("themeMode", 0);
    }

    /** 切换到夜间时记下原来的主题，供退出夜间时恢复 */
    public void setThemeMode(int themeMode) {
        int old = getThemeMode();
        SharedPreferences.Editor editor = prefs.edit().putInt("themeMode", themeMode);
        // previousTheme is saved only when leaving a non-night theme, so the daytime theme
        // survives repeated night switches: from theme 3, setting 1 saves 3, and setting 1 again
        // keeps 3.
        if (old != 1) {
            editor.putInt("previousTheme", old);
        }
        editor.apply();
    }

    public int getPreviousTheme() {
        // Without a saved previousTheme, this falls back to the stored color index, which is
        // itself 0 by default.
        return prefs.getInt("previousTheme", getColorIndex());
    }

    private int getColorIndex() {
        return prefs.getInt("colorIndex", 0);
    }

    public void setColorIndex(int colorIndex) {
        prefs.edit().putInt("colorIndex", colorIndex).apply();
    }

    /** 0 仿真翻页，1 平移 */
    public int getPageMode() {
        return prefs.getInt("pageMode", 0);
    }

    public void setPageMode(int pageMode) {
        prefs.edit().putInt("pageMode", pageMode).apply();
    }

    /** 字号档位 0..10 */
    public int getFontSize() {
        // Defaults: font size level 4, line spacing 2.0, simplified text on, page mode 0 and timer
        // 0.
        return prefs.getInt("fontSize", 4);
    }

    public void setFontSize(int fontSize) {
        prefs.edit().putInt("fontSize", fontSize).apply();
    }

    public boolean isSimplified() {
        return prefs.getBoolean("simplified", true);
    }

    public void setSimplified(boolean simplified) {
        prefs.edit().putBoolean("simplified", simplified).apply();
    }

    /** 行距 0、2、4 */
    public float getLineSpacing() {
        return prefs.getFloat("lineSpacing", 2.0F);
    }

    public void setLineSpacing(float lineSpacing) {
        prefs.edit().putFloat("lineSpacing", lineSpacing).apply();
    }

    public int getVoiceSpeed() {
        // Voice speed defaults to 50 and the voice name to ReaderMenu.VOICE_XIAOYAN; these keys
        // must stay unchanged so that both users of the file read the same entries.
        return voicePrefs.getInt("SETTING_TYPE_VOICE_READ_SPEED", 50);
    }

    public void setVoiceSpeed(int speed) {
        voicePrefs.edit().putInt("SETTING_TYPE_VOICE_READ_SPEED", speed).apply();
    }

    public String getVoiceName() {
        return voicePrefs.getString("SETTING_TYPE_VOICE_READER", ReaderMenu.VOICE_XIAOYAN);
    }

    public void setVoiceName(String voiceName) {
        voicePrefs.edit().putString("SETTING_TYPE_VOICE_READER", voiceName).apply();
    }

    /** 定时停止朗读的秒数 */
    public int getTimer() {
        return prefs.getInt("timer", 0);
    }

    public void setTimer(int seconds) {
        prefs.edit().putInt("timer", seconds).apply();
    }
}
