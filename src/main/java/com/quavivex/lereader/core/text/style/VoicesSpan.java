/*
 * Replaces text with an icon for a voice collection, or hands sizing, drawing and release to an
 * AsyncDrawableSpan when one is given. Without one, it shows the provider's first icon while
 * available and the second icon otherwise. Availability starts from the provider's isAvailable at
 * construction and is false with no provider. It is then updated by status events, which the span
 * receives after registering itself as a listener.
 */
package com.quavivex.lereader.core.text.style;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import java.lang.ref.SoftReference;

/**
 * 语音集合
 * 
 */
public class VoicesSpan extends ReplacementSpan implements VoiceCapable, Recyclable {

	private SoftReference<VoiceDrawableProvider> listenerRef;
	private AsyncDrawableSpan asyncSpan;
	private boolean available;
	private String voiceId;
	/**
	 * Fetched lazily in draw and kept until releaseDrawables clears their callbacks and drops
	 * them.
	 */
	private Drawable availableIcon, unavailableIcon;

	private int width;
	private float lastTextSize;

	public VoicesSpan(String voiceId, VoiceDrawableProvider listener) {
		this(voiceId, null, listener);
	}

	public VoicesSpan(String voiceId, AsyncDrawableSpan asyncSpan, VoiceDrawableProvider listener) {
		this.voiceId = voiceId;
		this.lastTextSize = -1;
		if (listener != null) {
			listenerRef = new SoftReference<VoiceDrawableProvider>(listener);
			listener.addListener(this);
			available = listener.isAvailable(voiceId);
		}
		this.asyncSpan = asyncSpan;
	}

	@Override
	public boolean hasVoice() {
		return true;
	}

	@Override
	public void releaseDrawables() {
		if (availableIcon != null) {
			availableIcon.setCallback(null);
			availableIcon = null;
		}
		if (unavailableIcon != null) {
			unavailableIcon.setCallback(null);
			unavailableIcon = null;
		}
		if (asyncSpan != null) {
			asyncSpan.releaseDrawables();
		}
	}

	@Override
	public String getVoiceId() {
		return voiceId;
	}

	@Override
	public void getSize(Paint paint, CharSequence text, int start, int end,
			int y, int lineStart, Rect fm) {
		if (asyncSpan != null) {
			asyncSpan.getSize(paint, text, start, end, y, lineStart, fm);
		} else {
			if (lastTextSize != paint.getTextSize()) {
				// The cast applies before the multiply, so a 20.6 px character gives 20, then 60
				// px. The square is remeasured only when the text size changes.
				width = (int) paint.measureText("测") * 3;
				lastTextSize = paint.getTextSize();
			}
			fm.set(0, 0, width, width);
		}
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end,
			int x, int y, int lineStart, int lineEnd, int left, int top,
			Paint paint) {
		VoiceDrawableProvider listener = listenerRef != null ? listenerRef.get() : null;
		if (asyncSpan != null) {
			asyncSpan.draw(canvas, text, start, end, x, y, lineStart, lineEnd, left, top, paint);
		} else if (available) {
			// Every icon branch checks for null, so a collected or absent provider leaves the area
			// blank instead of drawing.
			if (availableIcon == null && listener != null) {
				availableIcon = listener.getIcon1();
			}
			if (availableIcon != null) {
				availableIcon.setBounds(x, y, lineStart, lineEnd);
				availableIcon.draw(canvas);
			}
		} else {
			if (unavailableIcon == null && listener != null) {
				unavailableIcon = listener.getIcon2();
			}
			if (unavailableIcon != null) {
				unavailableIcon.setBounds(x, y, lineStart, lineEnd);
				unavailableIcon.draw(canvas);
			}
		}
	}

	@Override
	public boolean isIdle() {
		return available;
	}

	@Override
	public void onStatus(int status, String text) {
		// An event for any other voice id sets available to false; only status 0 for this id makes
		// it true.
		available = this.voiceId.equals(text) ? status == 0 : false;
	}

	@Override
	public long getWidth(int textStartIndex, int textEndIndex) {
		return 0;
	}

	@Override
	public void onProgress(long duration, long playedTime, String text) {

	}

	@Override
	public void setBounds(RectF bounds) {
	}

	@Override
	public boolean isPlayable(long playedTime) {
		return true;
	}

	@Override
	public long getDuration() {
		return 0;
	}

	@Override
	public void onDetach() {

	}

}
