/*
 * A subclass draws a page once into the canvas from createCanvas. draw then copies that bitmap at
 * 0,0, and does nothing when there is no bitmap or it has been recycled.
 */
package com.quavivex.lereader.core.text;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * 缓存的一页：第几章第几页，内容先画到位图里，之后每次直接画位图。
 */
public abstract class ReadPage {
    protected final int chapter;
    protected final int page;
    protected Bitmap bitmap;

    protected ReadPage(int chapter, int page) {
        this.chapter = chapter;
        this.page = page;
    }

    public boolean isSamePage(int chapter, int page) {
        return this.chapter == chapter && this.page == page;
    }

    /**
     * 新建width x height的位图，返回画在它上面的Canvas。
     */
    public Canvas createCanvas(int width, int height) {
        // Recycling frees the previous pixels at once, so a canvas returned by an earlier call
        // must not be drawn on afterwards.
        if (bitmap != null) {
            bitmap.recycle();
        }
        // Each size is raised to at least 1 because createBitmap rejects zero or negative
        // dimensions.
        bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        return new Canvas(bitmap);
    }

    public void draw(Canvas canvas) {
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
    }
}
