/*
 * Describes a rectangle covering a character range and paints the decorations of the block it is
 * bound to. draw finds the block by the stored index, moves the left and right edges in by that
 * block's margin box, and then draws the background, then the drawable, then the borders on top.
 */
package com.quavivex.lereader.core.text.layout;

import android.graphics.Canvas;
import android.text.TextPaint;
import android.text.style.BackgroundColorSpan;

import com.quavivex.lereader.core.text.Block;
import com.quavivex.lereader.core.text.style.BorderStyle;
import com.quavivex.lereader.core.text.style.DrawablePlacement;

public class TextSpanBox {
    protected int start;
    protected int end;
    protected int top;
    protected int bottom;
    protected int left;
    protected int right;
    protected int index;

    /**
     * The index is the one looked up through getBlockByIndex in draw.
     */
    public TextSpanBox(int index) {
        this.index = index;
    }

    public int getIndex() {
        return this.index;
    }

    /**
     * The end is updated only when start <= end; otherwise the previous end is kept.
     */
    public void setRange(int start, int end) {
        this.start = start;
        if (start <= end) {
            this.end = end;
        }
    }

    public final int getStart() {
        return this.start;
    }

    public final int getEnd() {
        return this.end;
    }

    public int getTop() {
        return this.top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public int getBottom() {
        return this.bottom;
    }

    public void setBottom(int bottom) {
        this.bottom = bottom;
    }

    public int getLeft() {
        return this.left;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public int getRight() {
        return this.right;
    }

    public void setRight(int right) {
        this.right = right;
    }

    /**
     * Draws nothing when no block has this index. The top and bottom are used as stored. The
     * paint's color is left set to the background color.
     */
    public void draw(Canvas canvas, Block text, TextPaint paint) {
        Block spanStyle = text.getBlockByIndex(this.index);
        if (spanStyle != null) {
            BackgroundColorSpan backgroundColor = spanStyle.getBackgroundColorSpan();
            DrawablePlacement drawablePlacement = spanStyle.getDrawablePlacement();
            BorderStyle borderStyle = spanStyle.getBorderStyle();
            Block padding = spanStyle.getMarginBox();
            int newLeft = this.left + (padding != null ? padding.getMarginLeft() : 0);
            int newRight = this.right - (padding != null ? padding.getMarginRight() : 0);
            if (backgroundColor != null) {
                paint.setColor(backgroundColor.getBackgroundColor());
                canvas.drawRect(newLeft, this.top, newRight, this.bottom, paint);
            }
            if (drawablePlacement != null) {
                drawablePlacement.draw(canvas, text.getContent(), this.start, this.end, newLeft, this.top, newRight, this.bottom, 0, paint);
            }
            if (borderStyle != null) {
                borderStyle.drawBorders(canvas, spanStyle, this.start, this.end, newLeft, this.top, newRight, this.bottom, paint);
            }
        }
    }
}
