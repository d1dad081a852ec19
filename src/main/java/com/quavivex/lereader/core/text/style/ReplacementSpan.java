/*
 * Base for spans that draw custom content in place of their text. The paint hooks are left empty
 * so the span itself does not restyle the paint. Subclasses report their size into rect and draw
 * into the box passed to draw.
 */
package com.quavivex.lereader.core.text.style;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public abstract class ReplacementSpan extends MetricAffectingSpan {

    @Override
    public void updateDrawState(TextPaint ds) {

    }

    @Override
    public void updateMeasureState(TextPaint paint) {

    }

    /**
     * Subclasses treat x and y as the left and right edges of the box, so y - x is its width.
     */
    public abstract void draw(Canvas canvas, CharSequence text,
                              int start, int end, int x, int top, int y, int bottom, int maxWidth, int maxHeight, Paint paint);

    public abstract void getSize(Paint paint, CharSequence text,
                                 int start, int end, int maxWidth, int maxHeight, Rect rect);
}
