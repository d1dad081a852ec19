/*
 * Lays out and draws an image span in one of two ways. A block image is scaled to fill the whole
 * area it is given and centered there. An inline image is only scaled down to fit, padded,
 * centered horizontally and bottom-aligned, with an optional caption line under it. measureBounds
 * and layoutDrawable are the hooks the base class calls from getSize and draw, and scaleToFit is
 * shared by both paths.
 */
package com.quavivex.lereader.core.text.style;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import htmlstyle.StyleResourceProvider;

public class AsyncDrawableSpan extends BaseAsyncDrawableSpan {
	public static final int MODE_NORMAL = 0;
	/**
	 * With MODE_BASELINE, layoutDrawable lifts an inline image by the font descent so it sits on
	 * the text baseline instead of the line bottom.
	 */
	public static final int MODE_BASELINE = 1;
	protected final int mode;
	private static final String TAG2 = "AsyncDrawableSpan";
	private boolean block;
	private int leftPadding;
	private int rightPadding;
	private int topPadding;
	private int bottomPadding;

	private String caption;
	/**
	 * Built on the first captioned draw from caption and maxWidth, then reused unchanged on every
	 * later draw.
	 */
	private String truncatedText;
	/**
	 * -1 marks "not yet measured"; the ellipsis width is measured once, with the paint passed to
	 * the first captioned draw.
	 */
	private float ellipsisWidth;
	private Paint.FontMetrics fontMetrics = new Paint.FontMetrics();

	public AsyncDrawableSpan(String source, String caption, boolean block, float widthHint,
			float heightHint, StyleResourceProvider loader) {
		this(source, caption, block, widthHint, heightHint, loader, MODE_NORMAL);
	}

	protected AsyncDrawableSpan(String source, String caption, boolean block, float widthHint,
			float heightHint, StyleResourceProvider loader, int mode) {
		super(source, widthHint, heightHint, loader);
		this.block = block;
		this.mode = mode;
		this.loader = loader;
		this.caption = caption;
		leftPadding = 0;
		rightPadding = 0;
		bottomPadding = 0;
		topPadding = 0;
		ellipsisWidth = -1;
	}

	public void loadBounds(String caption) {
		this.caption = caption;
	}

	public int getDrawable() {
		return mode;
	}

	public boolean isBlock() {
		return block;
	}

	public int getLeftPadding() {
		return leftPadding;
	}

	public void setLeftPadding(int leftPadding) {
		this.leftPadding = leftPadding;
	}

	public int getRightPadding() {
		return rightPadding;
	}

	public void setRightPadding(int rightPadding) {
		this.rightPadding = rightPadding;
	}

	public int getTopPadding() {
		return topPadding;
	}

	public void setTopPadding(int topPadding) {
		this.topPadding = topPadding;
	}

	public int getBottomPadding() {
		return bottomPadding;
	}

	public void setBottomPadding(int bottomPadding) {
		this.bottomPadding = bottomPadding;
	}

	@Override
	public void getSize(Paint paint, CharSequence text, int start, int end, int maxWidth, int maxHeight,
			Rect rect) {
		// super.getSize leaves rect at the origin: the scaled image size for inline spans,
		// maxWidth by maxHeight for block spans. For example, a 100x50 inline image with all
		// paddings 4 and font spacing 20 becomes 108 wide and 50+8+24 = 82 high.
		super.getSize(paint, text, start, end, maxWidth, maxHeight, rect);
		if (!block) {
			int height;
			if (TextUtils.isEmpty(caption)) {
				height = rect.bottom + topPadding + bottomPadding;
			} else {
				height = (int) (rect.bottom + topPadding + bottomPadding + paint.getFontSpacing()
						* 1.2f);
			}
			rect.set(0, 0, rect.right + leftPadding + rightPadding, height);
		}

	}

	@Override
	protected Rect measureBounds(Paint paint, CharSequence text, int start, int end, int maxWidth,
			int maxHeight, Rect bounds, Rect rect) {
		if (block) {
			// Returning null tells the base getSize that rect is already filled, so the full area
			// is kept.
			rect.set(0, 0, maxWidth, maxHeight);
			return null;
		} else {
			// scaleToFit writes its result into bounds, which here is the base class's cached
			// scaled bounds.
			return scaleToFit(bounds, maxWidth, maxHeight);
		}
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, int x, int top, int y,
			int bottom, int maxWidth, int maxHeight, Paint paint) {
		if (!block) {
			// Moves the box edges inward by the paddings; x and y are the left and right edges.
			x += leftPadding;
			y -= rightPadding;
			top += topPadding;
			bottom -= bottomPadding;

			if (!TextUtils.isEmpty(caption)) {
				if (ellipsisWidth == -1) {
					ellipsisWidth = paint.measureText("...");
				}
				// Taken before the text size is reduced, so it matches the 1.2-line caption height
				// getSize reserved.
				float captionHeight = paint.getFontSpacing() * 1.2f;
				paint.setTextSize(paint.getTextSize() * 0.8f);
				paint.setTextAlign(Paint.Align.CENTER);
				paint.getFontMetrics(fontMetrics);
				int centerX = (y - x) / 2 + x;
				// Places the baseline so the lowest glyph parts end exactly at the box bottom.
				float baseline = bottom - fontMetrics.bottom;

				if (truncatedText == null) {
					// Keeps as many characters as fit in maxWidth minus the ellipsis width, and
					// appends "..." only when some were cut.
					int charNum = paint.breakText(caption, true,
							maxWidth - ellipsisWidth, null);
					truncatedText = caption.substring(0, charNum);
					if (charNum != caption.length()) {
						truncatedText += "...";
					}
				}
				canvas.drawText(truncatedText, centerX, baseline, paint);

				// Raises the bottom by the caption height so the image is drawn above the caption.
				bottom = (int) (bottom - captionHeight);
			}
		}
		super.draw(canvas, text, start, end, x, top, y, bottom, maxWidth, maxHeight, paint);
	}

	@Override
	protected void layoutDrawable(int left, int top, int right, int bottom, int maxWidth, int maxHeight,
			Rect bounds, Paint paint, Drawable drawable) {
		Rect scaleBounds = scaleToFit(bounds, maxWidth, maxHeight);
		int width = scaleBounds.width();
		int height = scaleBounds.height();

		if (block) {
			// A zero dimension falls back to the full area so the divisions below have a nonzero
			// divisor.
			if (width == 0) {
				width = maxWidth;
			}
			if (height == 0) {
				height = maxHeight;
			}

			int scaledWidth;
			int scaledHeight;
			// Picks the tighter dimension; unlike scaleToFit this also scales up. Example: 200x100
			// into 400x400 gives -100 > -300, so 400x200, then top = 100.
			if ((width - maxWidth) * height / width > height - maxHeight) {
				scaledHeight = height * maxWidth / width;
				scaledWidth = maxWidth;
			} else {
				scaledWidth = width * maxHeight / height;
				scaledHeight = maxHeight;
			}

			// Centers the image in a box from 0 to maxWidth and 0 to maxHeight, replacing the
			// incoming edges.
			left = (maxWidth - scaledWidth) / 2;
			right = left + scaledWidth;
			top = (maxHeight - scaledHeight) / 2;
			bottom = top + scaledHeight;

		} else {
			// Centers horizontally in the available width and bottom-aligns the image.
			left += (maxWidth - width) / 2;
			right = left + width;

			top = bottom - height;
			if (mode == MODE_BASELINE) {
				top -= paint.getFontMetricsInt().descent;
			}
			bottom = top + height;
		}
		super.layoutDrawable(left, top, right, bottom, maxWidth, maxHeight, scaleBounds, paint, drawable);

	}

	// Shrinks the bounds to fit the given size, keeping the aspect ratio.
	protected Rect scaleToFit(Rect bounds, int maxWidth, int maxHeight) {
		if (bounds != null) {
			int width = bounds.width();
			int height = bounds.height();

			// Only shrinks. Example: 800x600 into 400x400 gives (400*600/800) = 300 > 200, so
			// width wins: 400x300.
			if (width > maxWidth || height > maxHeight) {
				if ((width - maxWidth) * height / width > height - maxHeight) {
					height = height * maxWidth / width;
					width = maxWidth;
				} else {
					width = width * maxHeight / height;
					height = maxHeight;
				}
			}
			bounds.set(0, 0, width, height);
		} else {
			// A null input yields an empty rect, so callers never get null back.
			bounds = new Rect();
		}
		return bounds;
	}

}
