/*
 * Builds the canvas for one page of a chapter, painting the laid-out Page into it first when there
 * is one; with a null Page the canvas is returned untouched for the caller to draw on.
 */
package com.quavivex.lereader.core.text;

import android.graphics.Canvas;

import com.quavivex.lereader.core.text.layout.Page;

/**
 * 文字页：有排版好的Page时，建位图时先把它画进去；纯文本页（Page为null）由调用者往Canvas上画。
 */
public class TextReadPage extends ReadPage {
    private final Page layoutPage;

    public TextReadPage(int chapter, int page, Page layoutPage) {
        super(chapter, page);
        this.layoutPage = layoutPage;
    }

    @Override
    public Canvas createCanvas(int width, int height) {
        Canvas canvas = super.createCanvas(width, height);
        if (layoutPage != null) {
            layoutPage.draw(canvas);
        }
        return canvas;
    }
}
