/*
 * Pinch zoom on an image view. The detector built in the constructor multiplies the current X
 * scale by each gesture step, clamps the product to 1..3 and applies it to both axes, so the zoom
 * stays uniform. onTouchEvent hands every event to the detector first and then to the base
 * handler.
 */
package com.quavivex.android.ILYReader.widget.photoview;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * 可双指缩放的图片(1~3倍)
 */
public class PhotoView extends AppCompatImageView {

    private static final float MAX_SCALE = 3f;

    private final ScaleGestureDetector scaleDetector;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Example: at scale 2.5, a step factor of 1.5 gives 3.75, which is clamped to 3; a
                // factor of 0.3 gives 0.75, which is clamped to 1.
                float scale = Math.max(1f, Math.min(MAX_SCALE, getScaleX() * detector.getScaleFactor()));
                setScaleX(scale);
                setScaleY(scale);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        super.onTouchEvent(event);
        // Returning true keeps the rest of the gesture coming to this view even when the base
        // handler would decline it.
        return true;
    }
}
