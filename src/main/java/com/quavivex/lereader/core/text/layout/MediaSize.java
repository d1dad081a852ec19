/*
 * Immutable display-area size; SaxHandler resolves percentage widths and margins against the width
 * and image heights against the height.
 */
package com.quavivex.lereader.core.text.layout;

/**
 * 显示区域的尺寸，样式中的百分比长度以它为基准。
 */
public class MediaSize {
    private final int width;
    private final int height;

    public MediaSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
