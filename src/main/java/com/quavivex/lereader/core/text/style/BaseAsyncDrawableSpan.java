/*
 * Loads an image drawable for a span asynchronously and reports its size before it loads.
 * getScaledBounds reads only the image header through the provider, caches raw sizes per source in
 * a static map, and scales them by the width and height hints. The first draw without a drawable
 * asks the provider for one through a DrawableLoadCallback. Whatever the provider returns at once
 * is drawn until onDrawable hands over the final drawable and tells the text the span changed.
 * Detaching keeps the drawable only through a soft reference and cancels a pending load.
 */
package com.quavivex.lereader.core.text.style;

import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import app.util.Logger;

import htmlstyle.StyleResourceProvider;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;

public class BaseAsyncDrawableSpan extends ReplacementSpan implements Recyclable {
	private static final String TAG = "BaseAsyncDrawableSpan";
	private Drawable drawable;
	private int widthHint;
	private int heightHint;
	private String source;
	protected StyleResourceProvider loader;
	private Rect scaledBounds;
	/**
	 * Holds the drawable while detached; starts empty, and getDrawable restores from it if it was
	 * not reclaimed.
	 */
	private SoftReference<Drawable> cachedDrawable;
	/**
	 * Non-null only between a load request and its delivery, detach or release.
	 */
	private DrawableLoadCallback loadCallback;
	private Rect drawnBounds;
	private static final int MAX_CACHE_SIZE = 500;
	/**
	 * Static, so shared by every span; maps a source to its raw pixel size.
	 */
	private static HashMap<String, Rect> sizeCache = new HashMap<String, Rect>();

	public BaseAsyncDrawableSpan(String source, float widthHint, float heightHint,
			StyleResourceProvider loader) {
		this.loader = loader;
		this.source = source;
		this.widthHint = (int) widthHint;
		this.heightHint = (int) heightHint;
		cachedDrawable = new SoftReference<Drawable>(null);
		drawnBounds = new Rect();
	}

	public int getWidthHint() {
		return widthHint;
	}

	public void setWidthHint(int widthHint) {
		this.widthHint = widthHint;
	}

	public int getHeightHint() {
		return heightHint;
	}

	public void setHeightHint(int heightHint) {
		this.heightHint = heightHint;
	}

	public String getSource() {
		return source;
	}

	@Override
	public void getSize(Paint paint, CharSequence text, int start, int end, int maxWidth, int maxHeight,
			Rect rect) {
		// measureBounds returns null when it has already filled rect itself.
		Rect tmp = measureBounds(paint, text, start, end, maxWidth, maxHeight, getScaledBounds(), rect);
		if (tmp != null) {
			rect.set(tmp);
		}
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, int x, int top, int y,
			int bottom, int maxWidth, int maxHeight, Paint paint) {
		// Lookup order: the strong field, the soft reference, the pending callback's immediate
		// drawable, then a new load request.
		Drawable drawable = getDrawable();
		if (drawable == null) {
			if (loadCallback != null) {
				drawable = loadCallback.getDrawable();
			} else {
				loadCallback = new DrawableLoadCallback(this, text, start, end);
				// The provider returns a drawable right away; it is kept in the callback for
				// redraws and as the fallback if the load delivers null.
				drawable = loader.getDrawable(source, loadCallback);
				loadCallback.setDrawable(drawable);
			}
		}

		// The available width and height come from the span's box.
		layoutDrawable(x, top, y, bottom, y - x, bottom - top, getScaledBounds(), paint, drawable);
		drawable.draw(canvas);
	}

	public RectF getDrawnBounds() {
		// Returns a copy, so callers cannot change the stored bounds.
		return new RectF(drawnBounds);
	}

	protected void layoutDrawable(int left, int top, int right, int bottom, int maxWidth, int maxHeight,
			Rect bounds, Paint paint, Drawable drawable) {
		drawable.setBounds(left, top, right, bottom);
		drawnBounds.set(left, top, right, bottom);
	}

	// Reads only the image size and caches it per source.
	private Rect loadBounds(String source) {
		Rect cached = sizeCache.get(source);
		// Copies the cached rect so callers can change the returned one freely.
		Rect rect = cached != null ? new Rect(cached) : null;
		if (rect == null) {
			try {
				InputStream s = loader.openStream(source);
				if (s != null) {
					rect = new Rect();
					BitmapFactory.Options options = new BitmapFactory.Options();
					// Decodes only the header, so outWidth and outHeight are filled without
					// allocating pixels.
					options.inJustDecodeBounds = true;
					// All three densities are equal, so the reported size is not density-scaled.
					options.inScreenDensity = loader.getContext().getResources()
							.getDisplayMetrics().densityDpi;
					options.inTargetDensity = loader.getContext().getResources()
							.getDisplayMetrics().densityDpi;
					options.inDensity = loader.getContext().getResources().getDisplayMetrics().densityDpi;
					BitmapFactory.decodeStream(s, null, options);
					s.close();
					rect.set(0, 0, options.outWidth, options.outHeight);
					// Once the map holds more than 500 entries, it is emptied as a whole before
					// adding.
					if (sizeCache.size() > MAX_CACHE_SIZE) {
						sizeCache.clear();
					}
					sizeCache.put(source, new Rect(rect));
				}
			} catch (Exception e) {
				// Returns null if no stream opens, and an empty rect if decoding or closing fails
				// after it opened.
				e.printStackTrace();
			}
		}
		return rect;
	}

	public Rect getScaledBounds() {
		// A computed result is cached; a null result is not, so the next call tries again.
		if (scaledBounds != null) {
			return scaledBounds;
		}

		scaledBounds = loadBounds(source);
		if (scaledBounds != null) {
			int width;
			int height;

			// Landscape images prefer the width hint; portrait and square ones prefer the height
			// hint. Example: 400x200 with widthHint 100 gives 100x50.
			if (scaledBounds.width() > scaledBounds.height()) {
				if (widthHint > 0) {
					width = widthHint;
					height = widthHint * scaledBounds.height() / scaledBounds.width();
				} else if (heightHint > 0) {
					width = heightHint * scaledBounds.width() / scaledBounds.height();
					height = heightHint;
				} else {
					// Without any hint, the raw size is used.
					width = scaledBounds.width();
					height = scaledBounds.height();
				}
			} else {
				if (heightHint > 0) {
					width = heightHint * scaledBounds.width() / scaledBounds.height();
					height = heightHint;
				} else if (widthHint > 0) {
					width = widthHint;
					height = widthHint * scaledBounds.height() / scaledBounds.width();
				} else {
					width = scaledBounds.width();
					height = scaledBounds.height();
				}
			}
			scaledBounds.set(0, 0, width, height);
		}
		return scaledBounds;
	}

	private void setDrawable(Drawable drawable) {
		this.drawable = drawable;
	}

	private Drawable getDrawable() {
		if (drawable == null) {
			drawable = cachedDrawable.get();
		}
		return drawable;
	}

	protected void onDetach2() {
	};

	@Override
	public void onDetach() {
		Logger.d(TAG, "release");
		if (drawable != null) {
			// A soft reference lets the garbage collector reclaim the drawable while detached but
			// lets a reattached span reuse it.
			cachedDrawable = new SoftReference<Drawable>(drawable);
			drawable = null;
		}
		if (loadCallback != null) {
			// Clearing the callback makes a late onDrawable return early because its span is null.
			loadCallback.clear();
			loadCallback = null;
		}
	}

	@Override
	public void releaseDrawables() {
		if (drawable != null) {
			// Removing the callback stops the drawable from invalidating a view it no longer
			// belongs to.
			drawable.setCallback(null);
			drawable = null;
		}
		if (cachedDrawable != null && cachedDrawable.get() != null) {
			cachedDrawable.get().setCallback(null);
		}
		if (loadCallback != null) {
			loadCallback.clear();
			loadCallback = null;
		}
	}

	protected Rect measureBounds(Paint paint, CharSequence text, int start, int end, int maxWidth,
			int maxHeight, Rect scaledBounds, Rect rect) {
		// The default passes the scaled bounds through; a null value leaves rect unchanged in
		// getSize.
		return scaledBounds;
	}

	/**
	 * One instance per load request; it carries the span and its text range, so a finished load
	 * can update the span and trigger a relayout. clear() turns it into a cancelled callback.
	 */
	private static class DrawableLoadCallback implements StyleResourceProvider.DrawableCallback {

		private BaseAsyncDrawableSpan span;
		private int start;
		private int end;
		private CharSequence text;
		private Drawable drawable;

		private DrawableLoadCallback(BaseAsyncDrawableSpan span, CharSequence text, int start,
				int end) {
			this.span = span;
			this.text = text;
			this.start = start;
			this.end = end;
		}

		private void setDrawable(Drawable drawable) {
			this.drawable = drawable;
		}

		private Drawable getDrawable() {
			return drawable;
		}

		@Override
		public boolean isCancelled() {
			return span == null;
		}

		@Override
		public void onDrawable(Drawable drawable) {
			if (span == null) {
				return;
			}

			if (drawable != null) {
				span.setDrawable(drawable);
			} else {
				// A null result falls back to the drawable the provider returned when the load was
				// requested.
				span.setDrawable(getDrawable());
			}

			if (text instanceof StyleTextBuilder) {
				((StyleTextBuilder) text).notifySpanChanged(span, start, end, start, end);
			}

			// Unlinks the callback first so the next draw uses the span's own drawable.
			span.loadCallback = null;
			clear();
		}

		private void clear() {
			span = null;
			text = null;
			start = 0;
			end = 0;
			if (drawable != null) {
				drawable.setCallback(null);
				drawable = null;
			}
		}

	}

	/**
	 * Returns only the strong field: null while a load is pending or after detach, even if the
	 * soft reference still holds it.
	 */
	public Drawable getCurrentDrawable() {
		return drawable;
	}
}
