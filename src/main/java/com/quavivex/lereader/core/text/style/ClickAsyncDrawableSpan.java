/*
 * Adds a thin gradient shadow around an image span once its drawable has loaded. Each time the
 * base positions the drawable, layoutDrawable places four shadow strips against its final bounds.
 * draw then paints them after the image so they frame its edges.
 */
package com.quavivex.lereader.core.text.style;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import htmlstyle.StyleResourceProvider;

public class ClickAsyncDrawableSpan extends AsyncDrawableSpan implements BoundsAware {

    /**
     * Each strip fades from the first color at the image edge to the second color outward,
     * following its orientation.
     */
    private static final int[] GRADIENT_COLORS = new int[]{0x40011111, 0x00111111};
    private GradientDrawable leftShadow = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, GRADIENT_COLORS);
    private GradientDrawable rightShadow = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, GRADIENT_COLORS);
    private GradientDrawable topShadow = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, GRADIENT_COLORS);
    private GradientDrawable bottomShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, GRADIENT_COLORS);

    public ClickAsyncDrawableSpan(String source, String caption, boolean block, float widthHint,
                                  float heightHint, StyleResourceProvider loader) {
        super(source, caption, block, widthHint, heightHint, loader);
    }

    @Override
    protected void layoutDrawable(int left, int top, int right, int bottom, int maxWidth, int maxHeight, Rect bounds, Paint paint, Drawable drawable) {
        super.layoutDrawable(left, top, right, bottom, maxWidth, maxHeight, bounds, paint, drawable);
        if (drawable != null) {
            Rect b = drawable.getBounds();
            // Left and top strips are 2 px wide, right and bottom ones 5 px. The side strips reach
            // 3 px below the image and the top strip 3 px past its right edge.
            leftShadow.setBounds(b.left - 2, b.top, b.left, b.bottom + 3);
            rightShadow.setBounds(b.right, b.top, b.right + 5, b.bottom + 3);
            topShadow.setBounds(b.left, b.top - 2, b.right + 3, b.top);
            bottomShadow.setBounds(b.left, b.bottom, b.right, b.bottom + 5);
        }
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, int x, int top, int y, int bottom, int maxWidth, int maxHeight, Paint paint) {
        super.draw(canvas, text, start, end, x, top, y, bottom, maxWidth, maxHeight, paint);
        // getCurrentDrawable stays null while only the provider's immediate drawable is shown, so
        // shadows appear only after the load delivers.
        if (getCurrentDrawable() != null) {
            leftShadow.draw(canvas);
            rightShadow.draw(canvas);
            topShadow.draw(canvas);
            bottomShadow.draw(canvas);
        }
    }

    @Override
    public boolean hasVoice() {
        // True only for inline images whose drawable has loaded.
        return getCurrentDrawable() != null && !isBlock();
    }

    @Override
    public void setBounds(RectF bounds) {
        // The given bounds are left unchanged.
        if (getCurrentDrawable() != null) {
            Rect rect = getCurrentDrawable().getBounds();
            if (rect.width() > 0) {
                rect.height();
            }
        }
    }

}
