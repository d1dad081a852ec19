/*
 * Keeps a bitmap drawable with the width and height supplied for it; releaseCallback clears the
 * drawable's callback so it no longer refers to its host.
 */
package com.quavivex.lereader.core.text.style;

import android.graphics.drawable.BitmapDrawable;

public class ImageHolder {
	private int width, height;
	private BitmapDrawable drawable;

	public ImageHolder(int width, int height, BitmapDrawable drawable) {
		this.width = width;
		this.height = height;
		this.drawable = drawable;
	}

	public BitmapDrawable getDrawable() {
		return drawable;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void releaseCallback() {
		if (drawable != null) {
			drawable.setCallback(null);
		}
	}
}
