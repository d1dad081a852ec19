/*
 * Draws a video placeholder as a span: a black box with a grey border, the provider's poster
 * fitted inside, and a centered state icon or loading text. The size is fixed on the first measure
 * and reused afterwards. State, duration, poster and icons all come from a provider held through a
 * soft reference. Without it, or once it is reclaimed, the span is not idle, reports duration 0
 * and draws only the box. The constructor registers the span with the provider, and the url serves
 * as the voice id.
 */
package com.quavivex.lereader.core.text.style;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;

import app.util.DensityUtils;

import java.lang.ref.SoftReference;

public class VideoSpan extends ReplacementSpan implements
        VoiceCapable, Recyclable {

    private String url;
    /**
     * Private paint with centered text; getSize copies the caller's text size into it.
     */
    private TextPaint paint;
    /**
     * The three icon drawables are fetched once from the provider and reused until
     * releaseDrawables.
     */
    private Drawable readyDrawable;
    private Drawable placeholderDrawable;
    private Drawable posterDrawable;
    /**
     * A soft reference, so the provider can be reclaimed independently of this span.
     */
    private SoftReference<VoiceDrawableProvider> controllerRef;
    private int borderWidth;
    private int width;
    private int height;
    // Size of the state icon, three character widths; computed on the first measure.
    private int minSize;

    public VideoSpan(Context context, VoiceDrawableProvider provider, String url, int width,
                     int height) {
        this.url = url;
        this.minSize = -1;
        this.width = width;
        this.height = height;
        paint = new TextPaint();
        paint.setTextAlign(Paint.Align.CENTER);
        // Border thickness unit: 1 dp converted to pixels for this context.
        borderWidth = DensityUtils.dp2px(context, 1.0F);
        if (provider != null) {
            controllerRef = new SoftReference<VoiceDrawableProvider>(provider);
            provider.register(this);
        }
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public boolean hasVoice() {
        return !TextUtils.isEmpty(url);
    }

    @Override
    public boolean isIdle() {
        // Idle only when a live provider reports state 0 for this url.
        return controllerRef != null && controllerRef.get() != null
                && controllerRef.get().getState(url) == 0;
    }

    @Override
    public long getWidth(int width, int height) {
        // Ignores both arguments and returns the duration.
        return getDuration();
    }

    @Override
    public long getDuration() {
        return controllerRef != null && controllerRef.get() != null ? controllerRef.get().getDuration(url)
                : 0L;
    }

    @Override
    public boolean isPlayable(long time) {
        return true;
    }

    @Override
    public void onDetach() {

    }

    @Override
    public void releaseDrawables() {
        if (readyDrawable != null) {
            readyDrawable.setCallback(null);
            readyDrawable = null;
        }
        if (placeholderDrawable != null) {
            placeholderDrawable.setCallback(null);
            placeholderDrawable = null;
        }
        if (posterDrawable != null) {
            posterDrawable.setCallback(null);
            posterDrawable = null;
        }
    }

    @Override
    public String getVoiceId() {
        return url;
    }

    @Override
    public void setBounds(RectF bounds) {

    }

    @Override
    public void getSize(Paint p, CharSequence text, int start, int end,
                        int maxWidth, int maxHeight, Rect rect) {
        paint.setTextSize(p.getTextSize());
        // One-time gate: the size and icon size are computed on the first call only.
        if (minSize == -1) {
            minSize = 3 * (int) p.measureText("测");
            if (width <= 0 || height <= 0) {
                width = maxWidth;
                // Missing dimensions fall back to full width. Example: maxWidth 720 gives a height
                // of (int)(720 / 1.77f) = 406.
                height = (int) (maxWidth / 1.77f);
            }
            if (width > maxWidth || height > maxHeight) {
                // Shrinks to fit using the same tighter-dimension test as the image spans.
                if ((width - maxWidth) * height / width > height - maxHeight) {
                    height = height * maxWidth / width;
                    width = maxWidth;
                } else {
                    width = width * maxHeight / height;
                    height = maxHeight;
                }
            }
        }
        // Later calls reuse the stored size even if maxWidth or maxHeight change.
        rect.set(0, 0, width, height);
    }

    public void drawVideo(final Canvas canvas, int x, int top, int y,
                          int bottom) {
        int w = y - x;
        int h = bottom - top;
        canvas.save();
        // The clip reaches two border widths outside the box, so drawColor fills it black and the
        // border lines land just outside the content.
        int clipTop = top - borderWidth * 2;
        int clipBottom = bottom + borderWidth * 2;
        canvas.clipRect(x - borderWidth * 2, clipTop, y + borderWidth * 2, clipBottom);
        canvas.drawColor(0xff000000);

        paint.setStrokeWidth(borderWidth * 2);
        paint.setColor(0xffb3b3b3);
        // Each line is centered one border width outside an edge, so its double-width stroke stays
        // outside the box.
        canvas.drawLine(x, top - borderWidth, y, top - borderWidth, paint);
        canvas.drawLine(y + borderWidth, clipTop, y + borderWidth, clipBottom, paint);
        canvas.drawLine(x, bottom + borderWidth, y, bottom + borderWidth, paint);
        canvas.drawLine(x - borderWidth, clipTop, x - borderWidth, clipBottom, paint);

        // Restoring drops the clip before the poster and icon are drawn.
        canvas.restore();
        VoiceDrawableProvider controller = controllerRef == null
                || controllerRef.get() == null ? null : controllerRef.get();
        ImageHolder poster = controller == null ? null : controllerRef.get()
                .getPoster(url);
        if (poster != null) {
            int oww = poster.getWidth();
            int oh = poster.getHeight();
            int ww, wh, wx, wy;
            // Fits the poster inside the box, scaling up or down, and centers it. Example: 100x50
            // into 600x300 gives 600x300.
            if ((oww - w) * oh / oww > oh - h) {
                wh = oh * w / oww;
                ww = w;
            } else {
                ww = oww * h / oh;
                wh = h;
            }
            wx = (w - ww) / 2 + x;
            wy = (h - wh) / 2 + top;
            poster.getDrawable().setBounds(wx, wy, wx + ww, wy + wh);
            poster.getDrawable().draw(canvas);
        }
        // The icon is a minSize square when the box is larger, otherwise a square the size of the
        // shorter side. Example: 600x300 with minSize 90 moves each side in by 255 and top and
        // bottom by 105.
        if (w > h) {
            if (h > minSize) {
                x += (w - minSize) / 2;
                y -= (w - minSize) / 2;
                top += (h - minSize) / 2;
                bottom -= (h - minSize) / 2;
            } else {
                x += (w - h) / 2;
                y -= (w - h) / 2;
            }
        } else {
            if (w > minSize) {
                x += (w - minSize) / 2;
                y -= (w - minSize) / 2;
                top += (h - minSize) / 2;
                bottom -= (h - minSize) / 2;
            } else {
                top += (h - w) / 2;
                bottom -= (h - w) / 2;
            }
        }
        // Without a provider there is no state icon to draw.
        if (controller == null) {
            return;
        }
        // 0 is idle, 5 is loading
        int state = controller == null ? 1
                : controller.getState(url);
        if (state == 0) {
            // Fetched lazily on first use, then reused.
            if (readyDrawable == null) {
                readyDrawable = controller.getPlayDrawable();
            }
            readyDrawable.setBounds(x, top, y, bottom);
            readyDrawable.draw(canvas);
        } else if (state != 5) {
            if (placeholderDrawable == null) {
                placeholderDrawable = controller.getPauseDrawable();
            }
            placeholderDrawable.setBounds(x, top, y, bottom);
            placeholderDrawable.draw(canvas);
        } else {
            paint.setColor(0xffffffff);
            // Draws the text centered horizontally, with its baseline at the vertical middle.
            canvas.drawText("loading...", x + (y - x) / 2, top
                    + (bottom - top) / 2, paint);
        }

    }

    /**
     * Status and progress events are ignored; the next draw picks up the state from the provider.
     */
    @Override
    public void onStatus(int status, String msg) {

    }

    @Override
    public void onProgress(long progress, long total, String msg) {

    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end,
                     int x, int top, int y, int bottom, int maxWidth, int maxHeight, Paint paint) {
        // The text, range and caller paint are unused; only the box edges matter.
        drawVideo(canvas, x, top, y, bottom);
    }

}
