/*
 * Wraps a ProgressBar inflated from a layout in a FrameLayout, centered, with a fixed
 * indeterminate drawable and an optional background image behind it. When that drawable is an
 * AnimationDrawable, it is restarted on attach and whenever shown, and stopped on detach or when
 * hidden. Only a SoftReference to it is kept, so these hooks skip it whenever the reference is
 * empty.
 */
package com.quavivex.android.ILYReader.reader.widgets;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.quavivex.android.ILYReader.R;

import java.lang.ref.SoftReference;

public class IndeterminateProgress extends FrameLayout {
	private SoftReference<Drawable> drawableRef;
	
	public IndeterminateProgress(Context context) {
		super(context);
		setup();
	}

	public IndeterminateProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	public IndeterminateProgress(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup();
	}

	private void setup() {
		// A background id of 0 adds no background image.
		addIndicator(R.drawable.progress_medium_white, 0);
	}
	
	private void addIndicator(int drawableResourceId, int bgDrawableResourceId) {
		if (bgDrawableResourceId != 0) {
			/* add progress indicator background */
			FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Added first, so the FrameLayout draws it under the bar.
			ImageView bgImgView = new ImageView(getContext());
			bgImgView.setBackgroundResource(bgDrawableResourceId);
			progressParams.gravity = Gravity.CENTER;
			addView(bgImgView, progressParams);
		}
		
		if (drawableResourceId != 0) {
			/* add progress indicator*/
			FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			progressParams.gravity = Gravity.CENTER;
			// Inflated without a parent, so sizing comes from progressParams rather than the
			// layout's root attributes.
			ProgressBar progressIndeterminateBar = (ProgressBar) LayoutInflater.from(getContext()).inflate(R.layout.indeterminate_progress_bar, null);
			Drawable drawable = getContext().getResources().getDrawable(drawableResourceId);
			progressIndeterminateBar.setIndeterminateDrawable(drawable);
			addView(progressIndeterminateBar, progressParams);
			/* keep only a soft reference to the drawable so it can be collected */
			drawableRef = new SoftReference<Drawable>(drawable);
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// setVisible(true, true) restarts the animation from its first frame.
		if (drawableRef != null && drawableRef.get() instanceof AnimationDrawable) {
			((AnimationDrawable)drawableRef.get()).setVisible(true, true);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		if (drawableRef != null && drawableRef.get() instanceof AnimationDrawable) {
			((AnimationDrawable)drawableRef.get()).stop();
		}
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// Runs when this view or an ancestor changes visibility: hidden stops the frames, visible
		// restarts them from the first frame.
		if (drawableRef != null && drawableRef.get() instanceof AnimationDrawable) {
			if (visibility != View.VISIBLE) {
				((AnimationDrawable)drawableRef.get()).stop();
			} else {
				((AnimationDrawable)drawableRef.get()).setVisible(true, true);
			}
		}
	}
}
