/*
 * Zoomable, pannable image under a fixed cropWidth by cropHeight frame centred in the view; the
 * frame area is later copied out of the rendered view. On the first global layout after an image
 * is set, onGlobalLayout centres the image and scales it to cover the frame, deriving minScale,
 * doubleTapScale and maxScale from that cover scale. Pinches go through onScale, one-finger drags
 * through onTouchEvent, and double taps start a DoubleTapZoom runnable that steps the scale every
 * frame. All three edit the one shared matrix and call constrainTranslation so the image keeps
 * covering the frame.
 */
package com.quavivex.android.ILYReader.widget.clipview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.view.MotionEventCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

/**
 * 缩放imageview
 */
public class ClipZoomImageView extends ImageView implements
        ScaleGestureDetector.OnScaleGestureListener, ViewTreeObserver.OnGlobalLayoutListener {

    @SuppressWarnings("unused")
	private static final long FRAME_DELAY_MS = 16;
    /**
     * Per-frame multipliers used by DoubleTapZoom.
     */
    private static final float ZOOM_IN_STEP = 1.07f;
    private static final float ZOOM_OUT_STEP = 0.93f;
    private static final int INVALID_POINTER_ID = -1;
    /**
     * Lets an image scaled to exactly the frame size still count as covering it despite float
     * rounding.
     */
    private static final float TOLERANCE = 0.01f;
    /**
     * Scratch buffer reused by getScale.
     */
    private final float[] matrixValues = new float[9];
    private final Matrix matrix = new Matrix();
    private final int cropWidth;
    private final int cropHeight;
    private int paddingX;		//边框左右空余的距离
    private int paddingY;		//边框上下空余的距离
    private float lastX;
    private float lastY;
    private int touchSlop;
    /**
     * Blocks a new double tap while a zoom animation is running.
     */
    private boolean isAnimating;
    private boolean isDragging;
    /**
     * Cleared before each event reaches the scale detector, so it is true only for events where a
     * pinch actually scaled; those events skip dragging.
     */
    private boolean isScaling;
    private boolean layoutDone;
    private int activePointerId = INVALID_POINTER_ID;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    /**
     * These defaults are replaced by onGlobalLayout once an image is fitted.
     */
    private float minScale = 1f;		//图片原始缩放大小		居中放置时候的缩放大小
    private float maxScale = 4f;  		//最大缩放值
    private float doubleTapScale = 2;	//双击放大值

    public ClipZoomImageView(Context context, int cropWidth, int cropHeight) {
        super(context);
        this.cropWidth = cropWidth;
        this.cropHeight = cropHeight;
        init(context);
    }

    private void init(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // setImageMatrix only takes effect with the MATRIX scale type.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, this);
        GestureDetector.SimpleOnGestureListener listener =
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDoubleTap(MotionEvent event) {
                        // Zooms to doubleTapScale when below it and back to minScale otherwise,
                        // centred on the tap; the first step runs after one frame delay.
                        if (!isAnimating) {
                            isAnimating = true;
                            DoubleTapZoom zoom =
                                    new DoubleTapZoom(event.getX(), event.getY());
                            zoom.setTargetScale(
                                    getScale() < doubleTapScale ? doubleTapScale : minScale);
                            postDelayed(zoom, FRAME_DELAY_MS);
                        }
                        return true;
                    }
                };

        gestureDetector = new GestureDetector(context, listener);
    }

    @Override
    protected void  onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) {
            return;
        }
        // Frame offsets from the view edges. A 1080x1920 view with an 800x800 frame gives paddingX
        // 140 and paddingY 560.
        paddingX = (width - cropWidth) / 2;
        paddingY = (height - cropHeight) / 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Events the gesture detector consumes, such as double taps, skip pinching and dragging.
        if (gestureDetector.onTouchEvent(ev)) {
            return true;
        }

        isScaling = false;
        scaleDetector.onTouchEvent(ev);

        switch (MotionEventCompat.getActionMasked(ev)) {
            case MotionEvent.ACTION_DOWN: {
                activePointerId = ev.getPointerId(0);
                lastX = ev.getX();
                lastY = ev.getY();
                isDragging = false;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // Falls back to index 0 when the tracked pointer is missing from the event.
                int pointerIndex = getValidPointerIndex(ev, activePointerId);
                float x = MotionEventCompat.getX(ev, pointerIndex);
                float y = MotionEventCompat.getY(ev, pointerIndex);
                float dx = x - lastX;
                float dy = y - lastY;

                if (!isDragging) {
                    // A drag starts only once the finger has moved touchSlop from the down point.
                    // With a slop of 8, a move of (5,5) is ignored, and a later position of (6,6)
                    // starts the drag with that whole delta applied.
                    isDragging = Math.sqrt(dx * dx + dy * dy) >= touchSlop;
                }

                if (isDragging && !isScaling) {
                    if (getDrawable() != null) {
                        RectF drawableRect = getMatrixRectF();
                        // An axis on which the image is no larger than the frame cannot be panned.
                        if (drawableRect.width() <= cropWidth) {
                            dx = 0;
                        }
                        if (drawableRect.height() <= cropHeight) {
                            dy = 0;
                        }
                        matrix.postTranslate(dx, dy);
                        constrainTranslation();
                        setImageMatrix(matrix);
                    }
                }

                // lastX and lastY advance only while dragging, so movement below the slop
                // accumulates.
                if (isDragging) {
                    lastX = x;
                    lastY = y;
                }
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activePointerId = INVALID_POINTER_ID;
                break;

            case MotionEventCompat.ACTION_POINTER_UP: {
                handlePointerUp(ev);
                break;
            }

            case MotionEventCompat.ACTION_POINTER_DOWN: {
                int pointerIndex = MotionEventCompat.getActionIndex(ev);
                lastX = MotionEventCompat.getX(ev, pointerIndex);
                lastY = MotionEventCompat.getY(ev, pointerIndex);
                activePointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
                break;
            }
        }

        return true;
    }

    private int getValidPointerIndex(MotionEvent ev, int activePointerId) {
        int pointerIndex = MotionEventCompat.findPointerIndex(ev, activePointerId);
        return pointerIndex != -1 ? pointerIndex : 0;
    }

    private void handlePointerUp(MotionEvent ev) {
        int pointerIndex = MotionEventCompat.getActionIndex(ev);
        int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
        if (pointerId == activePointerId) {
            // When the tracked finger lifts, tracking moves to the other of the first two
            // pointers.
            int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            activePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
            lastX = MotionEventCompat.getX(ev, newPointerIndex);
            lastY = MotionEventCompat.getY(ev, newPointerIndex);
        }
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (getDrawable() == null) {
            return true;
        }

        isScaling = true;
        float scale = this.getScale();
        float scaleFactor = detector.getScaleFactor();
        // Scales only toward a limit not yet reached, then clamps the factor to land exactly on
        // it. At scale 3.8 with maxScale 4, a factor of 1.1 would give 4.18, so it becomes 4/3.8,
        // about 1.053.
        if ((scale < this.maxScale && scaleFactor > 1) || (scale > minScale && scaleFactor < 1)) {
            if (scaleFactor * scale < minScale) {
                scaleFactor = minScale / scale;
            }
            if (scaleFactor * scale > maxScale) {
                scaleFactor = maxScale / scale;
            }

            // Matrix 类有 preTranslate 和 postTranslate 那么 scale 函数同样的有 preScale 和 postScale 两个版本。
            // Pre 与 Post 的区别就是，Pre 是前乘，Post 是后乘。
            matrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(),
                    detector.getFocusY());

            //在缩放过程中，依然要做位移限制
            constrainTranslation();
            setImageMatrix(matrix);
        }

        return true;
    }

    /**
     * Drag可以滑动的范围限制
     */
    private void constrainTranslation() {
        RectF rect = getMatrixRectF();

        int viewWidth = getWidth();
        int viewHeight = getHeight();
        float dx = 0;
        float dy = 0;

        if (rect.width() + TOLERANCE >= cropWidth) {
            if (rect.left > paddingX) {
                dx = -rect.left + paddingX;
            }

            if (rect.right < viewWidth - paddingX) {
                dx = viewWidth - paddingX - rect.right;
            }
        }

        if (rect.height() + TOLERANCE >= cropHeight) {
            if (rect.top > paddingY) {
                dy = -rect.top + paddingY;
            }

            if (rect.bottom < viewHeight - paddingY) {
                dy = viewHeight - paddingY - rect.bottom;
            }
        }

        matrix.postTranslate(dx, dy);
    }

    /**
     * The drawable's intrinsic bounds mapped through the matrix; without a drawable, an empty
     * rectangle at the origin.
     */
    private RectF getMatrixRectF() {
        Matrix m = matrix;
        RectF rect = new RectF();
        Drawable d = getDrawable();
        if (null != d) {
            rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            m.mapRect(rect);
        }
        return rect;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {}

    @Override
    public void onGlobalLayout() {
        if (!layoutDone) {
            // Set before the drawable check, so the fit runs once per image, even when there is no
            // drawable, until resetState clears it.
            layoutDone = true;
            Drawable d = getDrawable();
            if (null == d) {
                return;
            }
            int width = getWidth();
            int height = getHeight();
            float imgWidth = d.getIntrinsicWidth();
            float imgHeight = d.getIntrinsicHeight();

            //计算适合地初始缩放大小
            float widthScale = cropWidth / imgWidth;
            float heightScale = cropHeight / imgHeight;			
            // A 400x300 image with an 800x800 frame gives widthScale 2 and heightScale 2.667, so
            // minScale is 2.667, doubleTapScale 5.33 and maxScale 10.67.
            minScale = Math.max(widthScale, heightScale);		//取较大的缩放值，保证图片覆盖裁剪框（初始适合地缩放大小）
            doubleTapScale = minScale * 2;
            maxScale = minScale * 4;							//最大放大倍数，可修改为3或4倍

            //对图片进行初始位移（居中放大）
            matrix.postTranslate((width - imgWidth) / 2f, (height - imgHeight) / 2f);
            matrix.postScale(minScale, minScale, width / 2, height / 2);
            setImageMatrix(matrix);
        }
    }

    @Override	//监听全局布局
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered here so the first fit happens once the view has its size; it is removed on
        // detach.
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getViewTreeObserver().removeGlobalOnLayoutListener(this);
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        resetState();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetState();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        resetState();
    }

    /**
     * Clears the matrix and the layout flag so the next global layout fits the new image again.
     */
    protected void resetState() {
        layoutDone = false;
        matrix.reset();
    }

    protected void onViewReset() {}

    /**
     * This class only applies uniform scales and translations to the matrix, so the X scale entry
     * equals the zoom level.
     */
    public final float getScale() {
        matrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    /**
     * 截取裁剪框区域内的视图内容
     */
    protected Bitmap getCroppedBitmap() {
        // Renders the whole view at its on-screen size, then copies the frame rectangle, so the
        // result has the displayed pixels at screen resolution. The view must be laid out with a
        // non-zero size.
        Bitmap viewBitmap = Bitmap.createBitmap(getWidth(),
                getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(viewBitmap);
        draw(canvas);
        return Bitmap.createBitmap(viewBitmap, paddingX, paddingY,
                cropWidth, cropHeight);
    }

    private class DoubleTapZoom implements Runnable {
        private float targetScale;
        private float scaleStep;		//缩放倍数
        private float focusX;
        private float focusY;

        private DoubleTapZoom(float focusX, float focusY) {
            this.focusX = focusX;
            this.focusY = focusY;
        }

        private void setTargetScale(float targetScale) {
            this.targetScale = targetScale;		//最终缩放值  getScale() < doubleTapScale ? doubleTapScale : minScale
            // Picks the zoom direction from the current scale.
            if (getScale() < targetScale) {
                scaleStep = ZOOM_IN_STEP;
            } else {
                scaleStep = ZOOM_OUT_STEP;
            }
        }

        @Override
        public void run() {
            // Multiplies by 1.07 or 0.93 about the tap point each frame. Zooming from 1 to 2 takes
            // 11 steps, because 1.07^10 is about 1.967 and 1.07^11 about 2.105.
            matrix.postScale(scaleStep, scaleStep, focusX, focusY);
            constrainTranslation();
            setImageMatrix(matrix);

            //逐步放大或缩小 ，	getScale() < doubleTapScale ? doubleTapScale : minScale
            float currentScale = getScale();
            if ((scaleStep > 1f && currentScale < targetScale) //双击放大
                    || (scaleStep < 1f && currentScale > targetScale)) {	//双击缩小
                postDelayed(this, FRAME_DELAY_MS);
            } else {
                // We could have slightly overshot, need to re-set the scale to the target value
                float deltaScale = targetScale / currentScale;	//计算最终放大倍数（如：相对于原图2倍地放大）
                matrix.postScale(deltaScale, deltaScale, focusX, focusY);
                constrainTranslation();
                setImageMatrix(matrix);
                // Allows the next double tap to start a new animation.
                isAnimating = false;
            }
        }
    }
}
