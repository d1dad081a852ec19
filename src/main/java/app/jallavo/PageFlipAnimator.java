/*
 * Plays a two-way book-opening effect in a full-screen window overlay. flip copies a book cover
 * ImageView into floating views and grows them from the cover's window position. While they grow,
 * the snapshot swings about its Y axis and a centred icon scales in; flipBack plays the same
 * animators in reverse. One shared instance holds the overlay and a started flag. Only the icon's
 * scaleX animator reports its end: after flip it marks the book open and calls the
 * FlipEndListener, and after flipBack it removes the overlay, so flip, then flipBack, must finish
 * before another flip is accepted.
 */
package app.jallavo;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.quavivex.android.ILYReader.R;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class PageFlipAnimator {
	public static final int ANIMATION_DURATION = 700;
	private static final int DEFAULT_DURATION = 700;
	/**
	 * Window coordinates of the book view, filled by getLocationInWindow; flipBack reuses the
	 * value from flip when it is given no view.
	 */
	private int[] location = new int[2];

	/**
	 * Single shared instance that owns every overlay field below, so flips from all callers go
	 * through the same state.
	 */
	private static PageFlipAnimator instance;

	/**
	 * False until the opening flip ends, true while the overlay is open, and reset by
	 * removeOverlay; flip and flipBack are both gated on it.
	 */
	private AtomicBoolean started = new AtomicBoolean(false);
	private AtomicInteger counter = new AtomicInteger(0);

	private FrameLayout container;
	private ImageView backdrop;
	private ImageView snapshot;
	private ImageView iconView;
	private FlipEndListener endListener;

	private WindowManager windowManager;

	private AnimatorEndListener animatorListener = new AnimatorEndListener();

	/**
	 * Scale and offset that the backdrop and snapshot reach at the end of flip and start from in
	 * flipBack.
	 */
	private float fromScaleX;
	private float fromScaleY;
	private float fromX;
	private float fromY;
	/**
	 * The snapshot gets a third of the horizontal scale but the full vertical one, so it ends
	 * narrower than the backdrop while matching its height.
	 */
	private float snapshotScale;
	private float snapshotScaleY;
	private int iconRes = R.drawable.icon_book_anim;
	private int backgroundColor = Color.parseColor("#ECE9E5");
	private int runningCount;

	private PageFlipAnimator() {
	}

	/**
	 * Created lazily under the class lock, so concurrent first calls get the same object.
	 */
	public synchronized static PageFlipAnimator getInstance() {
		if (instance == null) {
			instance = new PageFlipAnimator();
		}
		return instance;
	}

	public synchronized boolean isStarted() {
		return this.started.get();
	}

	/**
	 * Returns at once unless the opening flip has finished. Animators start from the values flip
	 * ended at and return to scale 1 at the book's window position; the icon is hidden before it
	 * shrinks, and the end of its scaleX animator triggers removeOverlay.
	 */
	public synchronized void flipBack(View newBook) {
		if (!this.started.get()) {
			return;
		}

		if (iconView != null) {
			iconView.setVisibility(View.GONE);
		}
		// A null view keeps the location recorded by flip, so the overlay returns to where it came
		// from.
		if (newBook != null) {
			newBook.getLocationInWindow(location);
		}

		runningCount = 0;
		animateProperty(this.iconView, "scaleX", 1f, 0f, false, true);
		animateProperty(this.iconView, "scaleY", 1f, 0f, false);

		animateProperty(this.backdrop, "translationX", this.fromX, location[0],
				false);
		animateProperty(this.backdrop, "translationY", this.fromY, location[1],
				false);
		animateProperty(this.backdrop, "scaleX", this.fromScaleX, 1f, false);
		animateProperty(this.backdrop, "scaleY", this.fromScaleY, 1f, false);

		animateProperty(this.snapshot, "translationX", this.fromX, location[0],
				false);
		animateProperty(this.snapshot, "translationY", this.fromY, location[1],
				false);
		animateProperty(this.snapshot, "scaleX", this.snapshotScale, 1f, false);
		animateProperty(this.snapshot, "scaleY", this.snapshotScaleY, 1f, false);
		// The snapshot turns back from -100 degrees to flat as it shrinks.
		animateProperty(this.snapshot, "rotationY", -100f, 0f, false);
	}

	public synchronized void flip(ImageView newBook, FlipEndListener listener) {

		// A non-null container means an overlay from an earlier flip is still attached, so calls
		// made before removeOverlay are ignored.
		if (newBook == null || this.started.get() || this.container != null) {
			return;
		}

		this.endListener = listener;

		// Measured before setupViews attaches the overlay; this is the start point for every
		// translation below.
		newBook.getLocationInWindow(location);

		setupViews(newBook);

		// Top-left pivots keep each view's top-left corner at its animated translation while it
		// scales, instead of growing about its centre.
		ViewCompat.setPivotX(this.backdrop, 0);
		ViewCompat.setPivotY(this.backdrop, 0);

		ViewCompat.setPivotX(this.snapshot, 0);
		ViewCompat.setPivotY(this.snapshot, 0);

		runningCount = 0;

		// Only this call passes isIcon, so each flip reports its end once.
		animateProperty(this.iconView, "scaleX", 0f, 1f, true, true);
		animateProperty(this.iconView, "scaleY", 0f, 1f, true);

		animateProperty(this.backdrop, "translationX", location[0], this.fromX,
				true);
		animateProperty(this.backdrop, "translationY", location[1], this.fromY,
				true);
		animateProperty(this.backdrop, "scaleX", 1f, this.fromScaleX, true);
		animateProperty(this.backdrop, "scaleY", 1f, this.fromScaleY, true);

		animateProperty(this.snapshot, "translationX", location[0],
				this.fromX, true);
		animateProperty(this.snapshot, "translationY", location[1],
				this.fromY, true);
		animateProperty(this.snapshot, "scaleX", 1f, this.snapshotScale, true);
		animateProperty(this.snapshot, "scaleY", 1f, this.snapshotScaleY, true);
		// At -100 degrees the snapshot turns just past edge-on, like a cover swinging open.
		animateProperty(this.snapshot, "rotationY", 0f, -100f, true);
	}

	private void animateProperty(View target, String property,
			float begin, float end, boolean startSet) {
		animateProperty(target, property, begin, end, startSet, false);
	}

	/**
	 * Starts one ObjectAnimator on the named property from begin to end over DEFAULT_DURATION ms;
	 * each starts immediately, so all animators from one call run together.
	 */
	private void animateProperty(View target, String property,
			float begin, float end, boolean startSet, boolean isIcon) {
		runningCount++;

		ObjectAnimator animator = ObjectAnimator.ofFloat(target, property,
				new float[] { begin, end }).setDuration(DEFAULT_DURATION);

		// Only the icon's animator gets the shared listener that drives the started state.
		if (isIcon) {
			animator.addListener(animatorListener);
		}
		animator.start();
	}

	/**
	 * Builds the overlay from the book view: a colour-filled backdrop and an image copy at the
	 * book's layout size with the icon centred on top. It then attaches the container to the
	 * window and computes the end scales.
	 */
	private void setupViews(ImageView oldBook) {
		Context context = oldBook.getContext();
		windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);

		this.container = new FrameLayout(context);
		this.snapshot = new ImageView(context);
		this.snapshot.setScaleType(oldBook.getScaleType());
		this.snapshot.setImageDrawable(oldBook.getDrawable());

		backdrop = new ImageView(context);
		backdrop.setScaleType(oldBook.getScaleType());
		backdrop.setBackgroundDrawable(new ColorDrawable(backgroundColor));
		this.iconView = new ImageView(context);
		this.iconView.setBackgroundResource(iconRes);// 圖片樣式
		this.iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;

		// Reusing the book's layout params makes the backdrop and snapshot start at the book's
		// size before scaling.
		ViewGroup.LayoutParams lp = oldBook.getLayoutParams();
		this.container.addView(this.backdrop, lp);
		this.container.addView(snapshot, lp);
		this.container.addView(this.iconView, params);

		// Attached before any animator starts, so the overlay covers the activity for the whole
		// flip.
		windowManager.addView(this.container, createLayoutParams());
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();

		int screenHeight = metrics.heightPixels;
		int screenWidth = metrics.widthPixels;

		// Takes the larger ratio so the scaled view covers the screen both ways; a 200x300 book on
		// a 1080x1920 screen gives max(5.4, 6.4) = 6.4. A zero width or height gives Infinity,
		// since this is float division.
		float scale = Math.max(screenWidth / (float) oldBook.getWidth(),
				screenHeight / (float) oldBook.getHeight());
		this.fromScaleX = scale;
		this.fromScaleY = scale;
		this.snapshotScale = scale / 3f;
		this.snapshotScaleY = scale;

	}

	/**
	 * Full-screen panel window at the origin with the alpha-capable RGBA_8888 format.
	 */
	private WindowManager.LayoutParams createLayoutParams() {
		return new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 0,
				WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
				WindowManager.LayoutParams.FLAG_FULLSCREEN, PixelFormat.RGBA_8888);
	}

	/**
	 * Clears the started flag, then detaches and drops every overlay view, which lets flip accept
	 * a new call; with no overlay attached only the flag changes.
	 */
	public void removeOverlay() {
		this.started.set(false);
		if (this.container != null) {
			windowManager.removeView(this.container);
			this.container = null;
			this.backdrop = null;
			this.snapshot = null;
			this.iconView = null;
			this.windowManager = null;
		}
	}

	public interface FlipEndListener {
		public void onFlipEnd();
	}

	class AnimatorEndListener implements Animator.AnimatorListener {
		AnimatorEndListener() {
		}

		/**
		 * The framework calls onAnimationEnd after a cancel, so a cancelled flip still moves the
		 * state on and the overlay is not left stuck.
		 */
		public void onAnimationCancel(Animator animation) {
		}

		public void onAnimationEnd(Animator animation) {
			// Runs once per flip or flipBack, because only the icon's scaleX animator has this
			// listener. The first end marks the book open and notifies the caller; the second
			// closes the overlay.
			if (!started.get()) {
				PageFlipAnimator.this.started.set(true);
				if (endListener != null)
					endListener.onFlipEnd();
			} else {
				removeOverlay();
			}
		}

		public void onAnimationRepeat(Animator animation) {
		}

		public void onAnimationStart(Animator animation) {
		}
	}

}
