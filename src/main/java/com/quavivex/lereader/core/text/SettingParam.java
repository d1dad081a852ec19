/*
 * Holds the inputs passed to LayoutController.layout. The references are stored as given, so
 * changing a Rect or the TextPaint afterwards changes what the getters return.
 */
package com.quavivex.lereader.core.text;

import android.graphics.Rect;
import android.text.TextPaint;

/**
 * 排版参数：整页区域、正文区域和正文画笔。
 */
public class SettingParam {
    private final Rect pageRect;
    private final Rect contentRect;
    private final TextPaint textPaint;

    public SettingParam(Rect pageRect, Rect contentRect, TextPaint textPaint) {
        this.pageRect = pageRect;
        this.contentRect = contentRect;
        this.textPaint = textPaint;
    }

    public Rect getPageRect() {
        return pageRect;
    }

    public Rect getContentRect() {
        return contentRect;
    }

    public TextPaint getTextPaint() {
        return textPaint;
    }
}
