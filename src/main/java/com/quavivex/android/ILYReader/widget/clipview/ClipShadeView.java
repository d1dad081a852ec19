/*
 * Paints a translucent shade over the whole view except a centered hole of fixed size, then
 * outlines the hole in white. onLayout rebuilds the hole path around the current center, and
 * onDraw clips that path out before filling the shade, so layout must run before the first draw.
 */
package com.quavivex.android.ILYReader.widget.clipview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.View;

/**
 * 需要裁剪的阴影遮罩
 */
public class ClipShadeView extends View {
    private final int width;
    private final int height;
    private final Paint paint;
    private final boolean circular;
    private Path clipPath;
    private RectF clipRect;

    private int shadeColor = Color.parseColor("#80000000");
    private int strokeColor = Color.WHITE;
    private float strokeWidth = 2;
    private float centerX, centerY, radius;

    public ClipShadeView(Context context, int width, int height, boolean circular) {
        super(context);
        // Draws through a software layer, so the DIFFERENCE path clip is applied by software
        // rendering.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        this.width = width;
        this.height = height;
        // A circle is used only when requested and the hole is square; otherwise the hole is a
        // rectangle.
        this.circular = circular && width == height;
        if (this.circular) {
            radius = this.width / 2f;
        }

        clipPath = new Path();
        clipRect = new RectF();

        paint = new Paint();
        paint.setColor(strokeColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(true);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        clipPath.reset();
        // Integer division: a 1081 px width gives a center of 540.
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;
        if (circular) {
            clipPath.addCircle(centerX, centerY, radius, Path.Direction.CCW);
        } else {
            float hw = width / 2f, hh = height / 2f;
            // Example: a 1060x546 hole in a 1080x1920 view spans left 10, top 687, right 1070 and
            // bottom 1233.
            clipRect.set(centerX - hw, centerY - hh, centerX + hw, centerY + hh);
            clipPath.addRect(clipRect, Path.Direction.CCW);
        }
        clipPath.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // DIFFERENCE keeps only the area outside the hole, so the shade leaves the hole clear.
        canvas.clipPath(clipPath, Region.Op.DIFFERENCE);
        canvas.drawColor(shadeColor);
        canvas.restore();
        if (circular) {
            // Adding half the stroke width puts the ring just outside the hole instead of over the
            // image.
            canvas.drawCircle(centerX, centerY, radius + strokeWidth / 2, paint);
        } else {
            canvas.drawRect(clipRect, paint);
        }
    }
}
