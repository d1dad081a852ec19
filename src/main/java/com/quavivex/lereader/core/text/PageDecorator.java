/*
 * Implementations get the page canvas and the same selection flag in each of the two hooks.
 */
package com.quavivex.lereader.core.text;

import android.graphics.Canvas;

/**
 * 页面装饰：在页面内容之下和之上绘制，selected表示页面中有选中的内容。
 */
public interface PageDecorator {
    void drawBackground(Canvas canvas, boolean selected);

    void drawForeground(Canvas canvas, boolean selected);
}
