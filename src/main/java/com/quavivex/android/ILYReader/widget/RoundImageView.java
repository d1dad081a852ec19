/*
 * Clips the image to a circle centred in the view, then optionally strokes a white ring over it.
 * The circle's diameter is the smaller of the width and height. The border paint is set up once in
 * the constructor with a 2 dp stroke. setIsCircleBorder invalidates, so the ring appears or
 * disappears on the next draw.
 */
package com.quavivex.android.ILYReader.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * 圆形图片(头像), 可加白色圆边框
 */
public class RoundImageView extends AppCompatImageView {

    private final Path clipPath = new Path();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean isCircleBorder;

    public RoundImageView(Context context) {
        this(context, null);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setIsCircleBorder(boolean isCircleBorder) {
        this.isCircleBorder = isCircleBorder;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Example: a 100x80 view gets radius 40, so the strips on the left and right of the
        // 80-wide centred circle are cut away.
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        clipPath.reset();
        clipPath.addCircle(getWidth() / 2f, getHeight() / 2f, radius, Path.Direction.CW);
        // The clip is saved and restored around the image only, so it is lifted before the ring is
        // drawn.
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
        if (isCircleBorder) {
            // A stroke is centred on its path, so shrinking the radius by half the stroke width
            // keeps the whole ring inside the circle. At density 2 the stroke is 4 px and the path
            // radius drops by 2.
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius - borderPaint.getStrokeWidth() / 2, borderPaint);
        }
    }
}
