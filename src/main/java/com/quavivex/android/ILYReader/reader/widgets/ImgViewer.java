/*
 * Shows one Drawable in a movable rectangle that the user can pan, pinch-zoom and rotate, with
 * animated returns into allowed ranges. Setting a drawable triggers layout, where onMeasure fits
 * it inside the view to get drawableRect, the reference for all zoom limits and resets, and seeds
 * displayRect, the rectangle actually drawn. onTouchEvent sends single-finger scrolls and flings
 * through the GestureDetector callbacks and handles two-finger moves itself; on release it starts
 * snap-back animations. Three Scrollers hold animated size, center and angle values that onDraw
 * applies each frame, redrawing until they finish, and mode marks a reset that the next onDraw
 * starts.
 */
package com.quavivex.android.ILYReader.reader.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

public class ImgViewer extends View implements GestureDetector.OnGestureListener {
	
	/**
	 * No reset is pending or running.
	 */
	private static final int MODE_NONE = -1;
	
	/**
	 * A drawable was just set; the next draw animates from the given bounds (or the fitted rect)
	 * to the fitted rect and reports reset = true to the callback.
	 */
	private static final int MODE_INIT = 0;
	
	/**
	 * A tap asked for a return to the initial bounds, or to the fitted rect when none were given.
	 */
	private static final int MODE_TAP = 1;
	
	/**
	 * Durations in milliseconds for Scroller.startScroll: SCROLL_DURATION for zoom clamping on
	 * release, FLING_DURATION for flings, RESTORE_DURATION for resets and rotation snapping.
	 */
	private static final int SCROLL_DURATION = 700;
	private static final int ZOOM_DURATION = 700;
	private static final int FLING_DURATION = 1000;
	private static final int RESTORE_DURATION = 700;
	
	/**
	 * On release, a width above 2.5 times the fitted width animates back down to that limit.
	 */
	private static final float MAX_SCALE = 2.5f;
	/**
	 * On release, a width below 0.6 times the fitted width triggers a full reset instead of a zoom
	 * clamp.
	 */
	private static final float MIN_SCALE_RATIO = 0.6f;
	
	/**
	 * Hard limits applied during a pinch, as multiples of the fitted size: between 0.5 and 3
	 * times.
	 */
	private static final float MIN_ZOOM_RATIO = 0.5f;
	private static final float MAX_ZOOM_RATIO = 3.0f;
	
	private Drawable drawable;
	
	/**
	 * The drawable scaled down to fit the measured view and centered, never enlarged; null until
	 * the next measure after a drawable change.
	 */
	private RectF drawableRect;
	/**
	 * Where the drawable is currently drawn, in view coordinates, before rotation; every pan, zoom
	 * and animation edits this rect in place.
	 */
	private RectF displayRect;
	
	private int mode = MODE_NONE;
	
	/**
	 * Finger distance and angle from the previous two-finger move; -1 means no baseline yet, a
	 * value neither a length nor getAngle can return.
	 */
	private float lastLength;
	private float lastAngle;
	/**
	 * Pointer count of the previous event; pinch deltas and scrolls apply only when it matches the
	 * current count, so a finger landing or lifting causes no jump.
	 */
	private int lastPointerCount;
	/**
	 * Degrees applied clockwise around the center of displayRect when drawing.
	 */
	private float rotation;
	
	private GestureDetector gestureDetector;
	
	private PaintFlagsDrawFilter drawFilter;
	
	/**
	 * zoomScroller carries width in x and height in y, centerScroller the center point,
	 * rotateScroller the angle in x only.
	 */
	private Scroller zoomScroller, centerScroller, rotateScroller;
	
	/**
	 * Bounds passed with the drawable, used directly as view coordinates for displayRect.
	 */
	private Rect initialRect;
	
	private ActionCallback callback;
	
	/**
	 * Set from the start of a reset until the zoom scroller ends or is stopped; it keeps onDraw
	 * from restarting the reset every frame and makes clampPosition leave the in-between frames
	 * alone.
	 */
	private boolean animating;

	/**
	 * reset is true when the animation came from setting a new drawable, false when it came from a
	 * tap or a release.
	 */
	public interface ActionCallback {
		public void onAnimationEnd(boolean reset);
		public void onAnimationStart(boolean reset);
	}
	
	public ImgViewer(Context context) {
		super(context);
		initView();
	}
	
	public ImgViewer(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	
	public ImgViewer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}
	
	private void initView() {
		displayRect = new RectF();
		
		// The view is its own listener for taps, scrolls and flings.
		gestureDetector = new GestureDetector(this);
		zoomScroller = new Scroller(getContext());
		centerScroller = new Scroller(getContext());
		rotateScroller = new Scroller(getContext());
		
		// -1 marks "no pinch baseline" and "no previous event".
		lastLength = -1;
		lastAngle = -1;
		lastPointerCount = -1;
		rotation = 0f;
		
		// Clears no paint flags and adds bitmap filtering and antialiasing to every draw in
		// onDraw.
		drawFilter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
	}
	
	public void setActionCallback(ActionCallback callback) {
		this.callback = callback;
	}
	
	/** Set the drawable that is displayed in the ImgViewer. */
	public void setDrawable(Drawable drawable) {
		setDrawableWithBounds(drawable, null);
	}
	
	public RectF getDrawableRect(){
		// Returns a copy, so callers cannot move the internal rect.
		return new RectF(drawableRect);
	}
	
	/** Set the drawable and initial zoom bounds. */
	public void setDrawableWithBounds(Drawable drawable, Rect bounds) {
		// Only a different drawable resets state; passing the same one keeps the current zoom and
		// just relayouts. Bounds are kept only with a non-null drawable.
		if (this.drawable != drawable) {
			this.drawable = drawable;
			this.animating = false;
			if (this.drawable != null) {
				initialRect = bounds;
				mode = MODE_INIT;
			} else {
				initialRect = null;
			}
			// Clearing drawableRect makes the next onMeasure fit and position the drawable again.
			drawableRect = null;
		}
		
		// Layout runs onMeasure, which rebuilds drawableRect and displayRect.
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width, height;
		
		// The wanted size is the intrinsic size, at least 1 pixel per side when the drawable has
		// none, or 0 with no drawable, then raised to the suggested minimum.
		if (drawable == null) {
			width = height = 0;
		} else {
			width = drawable.getIntrinsicWidth();
			height = drawable.getIntrinsicHeight();
			if (width <= 0) width = 1;
			if (height <= 0) height = 1;
		}
		
		width = Math.max(width, getSuggestedMinimumWidth());
		height = Math.max(height, getSuggestedMinimumHeight());
		int widthSize = measureDimension(width, widthMeasureSpec);
		int heightSize = measureDimension(height, heightMeasureSpec);
		
		setMeasuredDimension(widthSize, heightSize);
		
		// Fitting happens once per drawable change, against the measured size rather than the
		// final layout size.
		if (drawableRect == null && drawable != null) {
			int dwidth = drawable.getIntrinsicWidth();
			int dheight = drawable.getIntrinsicHeight();
			// Drawables without an intrinsic size fill the measured view.
			if (dwidth <= 0) dwidth = widthSize;
			if (dheight <= 0) dheight = heightSize;

			// Shrinks along the dimension with the larger overflow ratio, keeping the aspect ratio
			// with integer division. Example: 1000x500 into 400x800 overflows 2.5x vs 0.625x,
			// giving 400x200.
			if (dwidth > widthSize || dheight > heightSize) {
				// Cross-multiplying compares dwidth/dheight with widthSize/heightSize without
				// division; long keeps the products from overflowing.
				if ((long) dwidth * heightSize > (long) dheight * widthSize) {
					dheight = dheight * widthSize / dwidth;
					dwidth = widthSize;
				} else {
					dwidth = dwidth * heightSize / dheight;
					dheight = heightSize;
				}
			}
			
			drawableRect = new RectF(0, 0, dwidth, dheight);
			centerRect(widthSize, heightSize, drawableRect);
			
			/* Apply the initial bounds if in the init mode. */
			if (initialRect != null && mode == MODE_INIT) {
				displayRect.set(initialRect);
			} else {
				// Without bounds, or in tap mode, drawing starts from the fitted rect.
				displayRect.set(drawableRect);
			}
		}
	}
	 
	private int measureDimension(int drawableDimension, int measureSpecDimension) {
		// Example: a wanted 800 becomes 300 under EXACTLY 300, 480 under AT_MOST 480, and stays
		// 800 under UNSPECIFIED.
		int result = drawableDimension;
		int specMode = MeasureSpec.getMode(measureSpecDimension);
		int specSize =  MeasureSpec.getSize(measureSpecDimension);
		switch (specMode) {
		case MeasureSpec.EXACTLY:
			/* If we must be exactly a certain size. */
			result = specSize;
			break;
		case MeasureSpec.AT_MOST:
			/* If we must be no bigger than a certain size. */
			result = Math.min(drawableDimension, specSize);
			break;
		case MeasureSpec.UNSPECIFIED:
			/* If we can be any size. */
			break;
		}
		
		return result;
	}
	
	private void centerRect(int containerWidth, int containerHeight, RectF rect) {
		float width = rect.width();
		float height = rect.height();
		// Keeps the size and places the rect so its center matches the container's; a 400x200 rect
		// in a 400x800 container ends at top 300.
		rect.offsetTo(0, 0);
		rect.offset((containerWidth - width) / 2, (containerHeight - height) / 2);
	}
	
	@Override 
	protected void onDraw(Canvas canvas) {
		int inval = 0;
		
		super.onDraw(canvas);
		
		if (drawable == null) return;
		
		// A pending mode starts its reset animation once; animating stays true until it ends, so
		// later frames skip this.
		if (mode != MODE_NONE && !animating) {
			animateReset(mode == MODE_INIT);
		}
		
		// The zoom scroller times the reset: once it stops, finishAnimation fires the end callback
		// and clears mode, but only if a reset was running.
		if (zoomScroller.computeScrollOffset()) {
			applyZoom(zoomScroller.getCurrX(), zoomScroller.getCurrY());
			inval++;
		} else {
			finishAnimation();
		}

		/* The animation callbacks may have removed our drawable. */
		if (drawable == null) return;

		// When both run, as in a reset, moveCenter sets the center exactly and overrides the shift
		// applyZoom made around the view center.
		if (centerScroller.computeScrollOffset()) {
			moveCenter(centerScroller.getCurrX(), centerScroller.getCurrY());
			inval++;
		}
		
		if (rotateScroller.computeScrollOffset()) {
			applyRotation(rotateScroller.getCurrX(), rotateScroller.getCurrY());
			inval++;
		}
		
		canvas.save();
		// Clip to the view, then rotate about the rect center so the image turns in place; bounds
		// are truncated to whole pixels.
		canvas.clipRect(0, 0, getWidth(), getHeight());
		canvas.setDrawFilter(drawFilter);
		canvas.rotate(rotation, displayRect.centerX(), displayRect.centerY());
		drawable.setBounds((int) displayRect.left, (int) displayRect.top, 
				(int) displayRect.right, (int) displayRect.bottom);
		drawable.draw(canvas);
		canvas.restore();
		
		// Keep scheduling frames while any scroller advanced.
		if (inval != 0) {
			invalidate();
		}
	}
	
	private void finishAnimation() {
		if (animating) {
			animating = false;
			if (callback != null) {
				callback.onAnimationEnd(mode == MODE_INIT);
			}
			mode = MODE_NONE;
		}
	}
	
	public boolean hasDrawableBounds() {
		return (drawable != null && initialRect != null);
	}
	
	public void resetToInitial() {
		stopAnimations();
		mode = MODE_TAP;
		invalidate();
	}
	
	/* Gets the angle between two points to the x axis */
	private float getAngle(float x0, float y0, float x1, float y1) {
		float dy, dx;
		
		// Returns degrees in [0, 360) for the vector from (x1, y1) to (x0, y0), with dy flipped so
		// up on screen is positive; from (10, 10) to (0, 0) gives dx = -10, dy = 10, atan 45,
		// second quadrant, so 135.
		dx = x0 - x1;
		dy = -y0 + y1;

		/* trivial cases */
		if (dy == 0) {
			if (dx < 0) return 180;
			else return 0;
		}
		
		if (dx == 0) {
			if (dy < 0) return 270;
			else return 90;
		}
		
		// atan of |dy/dx| gives the 0 to 90 reference angle, which the quadrant checks below
		// mirror into place.
		float r = (float) (Math.atan(Math.abs(dy / dx)) / Math.PI * 180);
		
		if (dy > 0) {
			/* first or second */
			if (dx < 0) { /* second */
				r = 180 - r;
			}
		} else {
			/* third or fourth */
			if (dx < 0) { /* third */
				r += 180;
			} else {
				r = 360 - r;
			}
		}

		return r;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		
		// Without a drawable touches are not consumed and pass on to other views.
		if (drawable == null) return false;
		
		// Any touch ends running animations at their end values, so the finger takes over from a
		// settled rect.
		stopAnimations();
		
		// The detector handles single-finger scrolls and flings; when it reports nothing, a
		// two-finger move is treated as pinch and rotate.
		handled = gestureDetector.onTouchEvent(event);
		if (!handled) {
			if (event.getAction() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 2) {
				/* Zoom for two fingers */
				PointF focusPoint = new PointF();
				focusPoint.set(Math.abs((event.getX(1) - event.getX(0)) / 2 + event.getX(0)),
						       Math.abs((event.getY(1) - event.getY(0)) / 2 + event.getY(0)));
				
				float len = PointF.length(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
				float angle = getAngle(event.getX(1), event.getY(1),
						event.getX(0), event.getY(0));

				/* No previous values yet, start from the current ones */
				if (lastLength == -1) {
					lastLength = len;
				}
				if (lastAngle == -1) {
					lastAngle = angle;
				}
					
				// The first move after the finger count changes only records the baseline.
				if (lastPointerCount == event.getPointerCount()) {
					RectF tempRect = new RectF();
					tempRect.set(displayRect);
					// Change in finger distance as a fraction of view width; spreading gives a
					// negative inset, which grows the rect. Example: view 1000 wide, fingers going
					// from 300 to 400 apart give -0.1, so an 800-wide rect insets by -40 per side
					// and becomes 880.
					float deltaLeft = (lastLength - len) / getWidth();
					float deltaWidth = displayRect.width() * deltaLeft / 2f; // "2f" meaning half width
					float deltaHeight = displayRect.height() * deltaLeft / 2f;
					
					/* Make zooming symmetric on both sides */
					tempRect.inset(deltaWidth, deltaHeight);
					
					/* Implement zoom boundaries */ 
					float minW = drawableRect.width() * MIN_ZOOM_RATIO;
					float minH = drawableRect.height() * MIN_ZOOM_RATIO;
					float maxW = drawableRect.width() * MAX_ZOOM_RATIO;
					float maxH = drawableRect.height() * MAX_ZOOM_RATIO;
					
					// Only the width is tested; the height limits share the fitted aspect ratio.
					if (tempRect.width() < minW) {
						/* We reached the smallest zoom, keep the rect constant */
						displayRect.set(0, 0, minW, minH);
						displayRect.offsetTo((getWidth() - displayRect.width()) / 2f,
								(getHeight() - displayRect.height()) / 2f);
					} else if (tempRect.width() > maxW) {
						displayRect.set(displayRect.left, displayRect.top,
								displayRect.left + maxW, displayRect.top + maxH);
					} else {
						/* Keep the focus point in place while zooming */
						float leftOffset = (1 - (focusPoint.x - displayRect.left) / (displayRect.width() / 2f)) * deltaWidth;
						float topOffset = (1 - (focusPoint.y - displayRect.top) / (displayRect.height() / 2f)) * deltaHeight;

						/* Apply changes */
						displayRect.set(tempRect);
						displayRect.offset(-leftOffset, -topOffset);
					}
					
					// Subtracting turns the counterclockwise getAngle into the canvas's clockwise
					// degrees; changes of 1.5 degrees or less are dropped, and since the baseline
					// updates anyway, very slow turns never rotate.
					float deltaAngle = lastAngle - angle;
					if (Math.abs(deltaAngle) > 1.5) {
						rotation += deltaAngle;
					}
					
					handled = true;	
				}

				lastLength = len;
				lastAngle = angle;
			} else {
				/* invalidate zoom */
				lastLength = -1;
				lastAngle = -1;
			}
		}

		if (handled) {
			/* scrolling and zooming are done now, restore
			 * the view to a valid state */
			clampPosition();
			invalidate();
		}		
		
		// Recorded after the detector ran, so onScroll compares against the previous event.
		lastPointerCount = event.getPointerCount();

		// On the final lift, a rect shrunk below 0.6x animates back to the initial bounds or the
		// fitted rect, otherwise the zoom is clamped into 1x to 2.5x; the angle snaps upright in
		// both cases.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (displayRect.width() < drawableRect.width() * MIN_SCALE_RATIO) {
				animateReset(false);
			} else {
				clampZoom();
			}
			snapRotation();
		}
		
		// Always consumed so the rest of the gesture keeps arriving here.
		return true;
	}

	private void applyRotation(int rotX, int rotY) {
		// Only x carries the angle; y is started with the same values and ignored.
		rotation = rotX;
	}
	
	private void snapRotation() {
		if (drawable == null) {
			return;
		}
		// The int cast and Java's signed remainder give a value in (-360, 360); the target is the
		// nearest of 0 or ±360, e.g. 250 animates by 110 to 360, -100 by 100 to 0, -200 by -160 to
		// -360.
		int rot = (int) rotation % 360;
		int snapRotation = -rot;
		if (rot != 0) {
			if (rot >= -360 && rot < -180) {
				snapRotation = -360 - rot;
			} else if (rot > 180 && rot <= 360) {
				snapRotation = 360 - rot;
			}
			
			rotateScroller.startScroll(rot, rot, snapRotation, snapRotation, RESTORE_DURATION);
			rotateScroller.computeScrollOffset();
			invalidate();
		}
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		// Each new gesture starts without a pinch baseline.
		lastLength = -1;
		lastPointerCount = e.getPointerCount();
		lastAngle = -1;
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		startFling((int) velocityX, (int) velocityY);
		return true;
	}

	private void startFling(int velocityX, int velocityY) {
		if (drawable == null) {
			return;
		}
		// Only when the rect overflows the view on some axis; the center moves by a quarter of the
		// velocity, so 2000 px/s moves it 500 px over FLING_DURATION, and moveCenter clamps each
		// frame so it stops at the edges.
		if (displayRect.width() > getWidth() || displayRect.height() > getHeight()) {
			centerScroller.startScroll((int) displayRect.centerX(), (int) displayRect.centerY(), 
						velocityX / 4,
						velocityY / 4, 
						FLING_DURATION);
			centerScroller.computeScrollOffset();
			invalidate();
		}
	}
	
	private void moveCenter(int centerX, int centerY) {
		displayRect.offset(centerX - displayRect.centerX(), centerY - displayRect.centerY());
		clampPosition();
	}
	
	private void applyZoom(int width, int height) {
		// Resizes about its own center, then shifts so the view center keeps its relative place in
		// the rect, the same focus math as the pinch with the view center as focus.
		float widthDelta = (displayRect.width() - width) / 2f;  
		float heightDelta = (displayRect.height() - height) / 2f;

		displayRect.inset(widthDelta, heightDelta);

		/* keep the view center in place */
		float leftOffset = (1 - (getWidth() / 2 - displayRect.left) / (displayRect.width() / 2f)) * widthDelta;
		float topOffset = (1 - (getHeight() / 2 - displayRect.top) / (displayRect.height() / 2f)) * heightDelta;

		displayRect.offset(-leftOffset, -topOffset);
		clampPosition();
	}
	
	private void stopAnimations() {
		// abortAnimation moves a Scroller to its final values, so each animation is applied at its
		// end value rather than frozen midway.
		if (!zoomScroller.isFinished()) {
			zoomScroller.abortAnimation();
			applyZoom(zoomScroller.getCurrX(), zoomScroller.getCurrY());
		}
		if (!centerScroller.isFinished()) {
			centerScroller.abortAnimation();
			moveCenter(centerScroller.getCurrX(), centerScroller.getCurrY());
		}
		if (!rotateScroller.isFinished()) {
			rotateScroller.abortAnimation();
			applyRotation(rotateScroller.getCurrX(), rotateScroller.getCurrY());
		}
		finishAnimation();
	}
	
	private void animateReset(boolean init) {
		RectF current = displayRect;
		RectF target;
	
		// The initial reset runs from the given bounds to the fitted rect; a tap or release reset
		// runs toward the initial bounds when there are any.
		if (init) {
			target = drawableRect;
		} else {
			target = initialRect != null ? new RectF(initialRect) : drawableRect;
		}
		
		// Set before starting so clampPosition skips the intermediate frames; size deltas go to
		// zoomScroller and center deltas to centerScroller, both truncated to ints with the same
		// duration.
		animating = true;
		zoomScroller.startScroll((int) current.width(), (int) current.height(),
				(int) (target.width() - current.width()),
				(int) (target.height() - current.height()), RESTORE_DURATION);
		zoomScroller.computeScrollOffset();
		centerScroller.startScroll((int) current.centerX(), (int) current.centerY(),
				(int) (target.centerX() - current.centerX()),
				(int) (target.centerY() - current.centerY()), RESTORE_DURATION);
		centerScroller.computeScrollOffset();
		if (callback != null) {
			callback.onAnimationStart(init);
		}
		invalidate();
	}
	
	private void clampZoom() {
		if (drawable == null) {
			return;
		}
		float width = drawableRect.width();
		float height = drawableRect.height();
		
		// Below 1x the size animates up to the fitted size; above 2.5x it animates down. animating
		// is not set here, so clampPosition keeps adjusting the position each frame.
		if (displayRect.width() < width) { /* min scaling */
			zoomScroller.startScroll((int) displayRect.width(), (int) displayRect.height(),
					(int) (width - displayRect.width()), (int) (height - displayRect.height()),
					SCROLL_DURATION);
			zoomScroller.computeScrollOffset();
			invalidate();
		}
		
		/* Our clamping ranges have changed so we specifically
		 * have to recompute these. */
		width = drawableRect.width() * MAX_SCALE;
		height = drawableRect.height() * MAX_SCALE;
		
		if (displayRect.width() > width) { /* max scaling */
			zoomScroller.startScroll((int) displayRect.width(), (int) displayRect.height(),
					(int) (-displayRect.width() + width), (int) (-displayRect.height() + height),
					SCROLL_DURATION);
			zoomScroller.computeScrollOffset();
			invalidate();
		}
	}
	
	/** Keep the display rect within the view bounds */
	private void clampPosition() {
		if (animating) {
			return;
		}
		// Per axis: a rect larger than the view may leave no gap, so an edge inside the view is
		// pulled flush; a smaller rect is centered. Example: view 1000 wide, a 1200-wide rect at
		// left 50 moves to 0, a 600-wide rect to left 200.
		if (displayRect.width() > getWidth()) {
			if (displayRect.left > 0) {
				displayRect.offsetTo(0, displayRect.top);		
			} else if (displayRect.right < getWidth()) {
				displayRect.offsetTo(getWidth() - displayRect.width(), displayRect.top);
			}
		} else {
			displayRect.offsetTo((getWidth() - displayRect.width()) / 2f, displayRect.top);
		}
		
		if (displayRect.height() > getHeight()) {
			if (displayRect.top > 0) {
				displayRect.offsetTo(displayRect.left, 0);		
			} else if (displayRect.bottom < getHeight()) {
				displayRect.offsetTo(displayRect.left, getHeight() - displayRect.height());
			}
		} else {
			displayRect.offsetTo(displayRect.left, (getHeight() - displayRect.height()) / 2f);
		}
	}
	
	@Override
	public void onLongPress(MotionEvent e) {
		
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		boolean handled = false;
		
		// Single finger only, and not on the first move after the count changed, such as lifting
		// one of two fingers.
		if (e2.getPointerCount() == 1 && lastPointerCount == e2.getPointerCount()) {
			/* Scroll single finger only */
			displayRect.offset(-distanceX, -distanceY);
			handled = true;
		}
		
		return handled;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// A single tap returns to the initial bounds, or to the fitted rect when none were given.
		resetToInitial();
		return false;
	}
}
