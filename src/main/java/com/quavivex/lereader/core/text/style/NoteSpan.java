/*
 * Inline marker span that takes up a square one character wide at the current text size. It draws
 * an externally supplied drawable stretched over that square. The note text only decides hasVoice.
 */
package com.quavivex.lereader.core.text.style;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

public class NoteSpan extends ReplacementSpan implements BoundsAware, Recyclable {

    private String text;
    private Drawable drawable;
    /**
     * -1 forces a measurement on the first getSize.
     */
    private float cachedTextSize;
    private int width;

    public NoteSpan(String text) {
        this.text = text;
        cachedTextSize = -1;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setDrawable(Drawable drawable) {
        // Detaches the previous drawable's callback before replacing it, so it no longer
        // invalidates through this span.
        if (this.drawable != null) {
            this.drawable.setCallback(null);
        }
        this.drawable = drawable;
    }

    @Override
    public boolean hasVoice() {
        return !TextUtils.isEmpty(text);
    }

    @Override
    public void onDetach() {

    }

    @Override
    public void releaseDrawables() {
        if (drawable != null) {
            drawable.setCallback(null);
            drawable = null;
        }
    }

    @Override
    public void setBounds(RectF bounds) {

    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, int x, int top, int y,
                     int bottom, int maxWidth, int maxHeight, Paint paint) {
        // Nothing is drawn until a drawable is set.
        if (drawable != null) {
            drawable.setBounds(x, top, y, bottom);
            drawable.draw(canvas);
        }
    }

    @Override
    public void getSize(Paint paint, CharSequence text, int start, int end,
                        int maxWidth, int maxHeight, Rect rect) {
        // Re-measures only when the text size changes; otherwise the stored width is reused.
        if (cachedTextSize != paint.getTextSize()) {
            width = (int) paint.measureText("测");
            cachedTextSize = paint.getTextSize();
        }
        // The reported size is a square, width by width.
        rect.set(0, 0, width, width);
    }
}
