/*
 * Stacks a zoomable image under a ClipShadeView whose hole has the same clip size, and returns the
 * crop through getClippedBitmap. The bitmap path must be set before the first global layout, which
 * decodes the image at the view's laid-out size. rotate decodes the same path again and turns it
 * by a growing quarter-turn.
 */
package com.quavivex.android.ILYReader.widget.clipview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.quavivex.android.ILYReader.R;

import util.BitmapUtils;

public class ClipView extends FrameLayout implements ViewTreeObserver.OnGlobalLayoutListener {
    private static final int SCREEN_MARGIN = 20;
    private static final int ROTATE_STEP = 90;

    private ClipZoomImageView zoomImageView;
    private ClipShadeView shadeView;

    /**
     * Used as-is only when the view is built without attributes; with attributes, the size
     * attribute replaces it and defaults to 0.
     */
    private int clipSize = 200;
    private boolean circular = true;

    private int rotation;
    private String bitmapPath;
    private boolean layoutDone;

    public ClipView(Context context) {
        super(context);
        initViews(context, null);
    }

    public ClipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    private void initViews(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ClipView);
            // A missing size attribute gives 0, which selects the screen-width fallback below.
            clipSize = ta.getDimensionPixelSize(0, 0);
            circular = ta.getBoolean(1, circular);
            ta.recycle();
        }
        int clipViewWidth = clipSize;
        int clipViewHeight = clipSize;
        // Example: a 1080 px wide display gives a clip 1060 px wide and (int)(1060*0.516) = 546 px
        // high.
        if (clipSize == 0) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            clipViewWidth = wm.getDefaultDisplay().getWidth() - SCREEN_MARGIN;
            clipViewHeight = (int) (clipViewWidth * 0.516f);
        }

        zoomImageView = new ClipZoomImageView(context, clipViewWidth, clipViewHeight);
        shadeView = new ClipShadeView(context, clipViewWidth, clipViewHeight, circular);

        LayoutParams shadeLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The image is added first and the shade second, so the shade draws on top.
        addView(zoomImageView, shadeLP);
        addView(shadeView, shadeLP);
    }

    public Bitmap getClippedBitmap() {
        return zoomImageView.getCroppedBitmap();
    }

    public void setBitmapPath(String bitmapPath) {
        this.bitmapPath = bitmapPath;
    }

    public void rotate() {
        // Cycles through 0, 90, 180, 270 and back to 0. The bitmap is decoded from the path each
        // time, so each rotation starts from the unrotated image.
        rotation += ROTATE_STEP;
        if (rotation == 360) rotation = 0;
        Bitmap bitmap = BitmapUtils.decodeBitmap(bitmapPath, getWidth(), getHeight(), true);
        bitmap = BitmapUtils.rotateBitmap(bitmap, rotation, true);
        if (bitmap != null) zoomImageView.setImageBitmap(bitmap);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered on attach and removed on detach, so the first full layout can decode the
        // bitmap at the real view size.
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getViewTreeObserver().removeGlobalOnLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        // The flag limits decoding to the first global layout; later layouts leave the image
        // alone.
        if (!layoutDone) {
            layoutDone = true;
            Bitmap bitmap = BitmapUtils.decodeBitmap(bitmapPath, getWidth(), getHeight(), true);
            if (bitmap != null) zoomImageView.setImageBitmap(bitmap);
        }
    }
}
