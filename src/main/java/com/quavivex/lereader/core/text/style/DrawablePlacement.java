/*
 * Positions a BaseAsyncDrawableSpan inside a clipped box for one line. The horizontal and vertical
 * alignments are either non-negative pixel offsets or negative codes for start, end and center.
 * setDrawable must be called before draw, which reads the drawable's scaled bounds to work out the
 * placement.
 */
package com.quavivex.lereader.core.text.style;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class DrawablePlacement {

	public static final int OFFSET_START = -1;
	public static final int OFFSET_END = -2;
	public static final int OFFSET_START_Y = -1;
	public static final int OFFSET_END_Y = -2;
	public static final int OFFSET_CENTER = -3;

	private BaseAsyncDrawableSpan drawable;
	private int horizontalAlign, verticalAlign;
	private String text;

	/**
	 * Left and top share -1, and right and bottom share -2; unknown or null names give
	 * Integer.MIN_VALUE, which matches no branch in draw and so leaves the position unchanged.
	 */
	public static Integer parseAlignment(String name) {
		if ("left".equals(name)) {
			return OFFSET_START;
		} else if ("right".equals(name)) {
			return OFFSET_END;
		} else if ("top".equals(name)) {
			return OFFSET_START_Y;
		} else if ("bottom".equals(name)) {
			return OFFSET_END_Y;
		}else if("center".equals(name)){
			return OFFSET_CENTER;
		}
		return Integer.MIN_VALUE;
	}

	public DrawablePlacement(int horizontalAlign, int verticalAlign, String text) {
		this.horizontalAlign = horizontalAlign;
		this.verticalAlign = verticalAlign;
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public void setDrawable(BaseAsyncDrawableSpan drawable){
		this.drawable = drawable;
	}
	
	public final void draw(Canvas canvas, CharSequence text, int start,
			int end, int x, int y, int width,
			int bottomWithLineSpacinger, int baselineWithLineSpacing, Paint paint) {
		canvas.save();
		// The width and bottom arguments serve as the right and bottom edges of the clip, so the
		// drawable cannot paint outside this box.
		canvas.clipRect(x, y, width, bottomWithLineSpacinger);
		int drawableWidth = width - x;
		int drawableHeight = bottomWithLineSpacinger - y;
		Rect dst = drawable.getScaledBounds();
		int dstWidth = dst.width(), dstHeight = dst.height();
		if (horizontalAlign >= 0) {
			x += horizontalAlign;
		} else if (horizontalAlign == OFFSET_END) {
			x = width - dstWidth;
		} else if(horizontalAlign == OFFSET_CENTER){
			if(drawableWidth > dstWidth){
				// Center trace: x 0, width 100 and an image 60 wide give ox 20, so x becomes 20
				// and width 80.
				int ox = (drawableWidth - dstWidth) / 2;
				x += ox;
				width -= ox;
			}else{
				int ox = (dstWidth - drawableWidth) / 2;
				x -= ox;
				width += ox;
			}
		}
		if (verticalAlign >= 0) {
			y += verticalAlign;
		} else if (verticalAlign == OFFSET_END_Y) {
			y = bottomWithLineSpacinger - dstHeight;
		}else if(verticalAlign == DrawablePlacement.OFFSET_CENTER){
			if(drawableHeight > dstHeight){
				int oy = (drawableHeight - dstHeight) / 2;
				bottomWithLineSpacinger -= oy;
				y += oy;
			}else{
				int oy = (dstHeight - drawableHeight) / 2;
				y -= oy;
				bottomWithLineSpacinger += oy;
			}
		}
		// Shifts the canvas down by the baseline offset; the earlier save and this restore undo
		// both the shift and the clip.
		canvas.translate(0, baselineWithLineSpacing);
		drawable.draw(canvas, text, start, end, x, y, width,
				bottomWithLineSpacinger, drawableWidth, drawableHeight, paint);
		canvas.restore();
	}
}
