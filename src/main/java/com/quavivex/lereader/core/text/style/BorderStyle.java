/*
 * Draws up to four box borders around a text block, each side with its own color, stroke width and
 * style of none, dotted, dashed or solid. Overloaded setters expand one, two or three values into
 * the clockwise top, right, bottom, left order. drawBorders is called for each drawn range of a
 * block. It always attempts the left and right edges, but draws the top only where the range
 * starts the block and the bottom only where it ends it. The width getters report zero for a side
 * whose style is none, so layout reserves space only for visible borders.
 */
package com.quavivex.lereader.core.text.style;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.text.TextUtils;

import com.quavivex.lereader.core.text.Block;
import app.util.DensityUtils;

public class BorderStyle {
	/**
	 * Style codes compared by drawLine and returned by parseStyle; any other value draws nothing,
	 * since no switch case matches it.
	 */
	public static final int STYLE_NONE = 0; // 空白边框
	public static final int STYLE_DOTTED = 1; // 点状边框
	public static final int STYLE_DASHED = 2; // 虚线边框
	public static final int STYLE_SOLID = 3; // 实线边框

	private int leftColor, rightColor, topColor, bottomColor;
	/**
	 * Raw stroke widths in pixels, kept even when a side's style is none, so setting the style
	 * back restores the earlier width.
	 */
	private int leftWidth, rightWidth, topWidth, bottomWidth;
	private int leftStyle, rightStyle, topStyle, bottomStyle;

	/**
	 * Created lazily on the first dashed or dotted draw and reused for every later line.
	 */
	private DashPathEffect dashEffect, dottedEffect;

	/**
	 * 默认无边框样式，宽度为2dp，黑色
	 */
	public BorderStyle() {
		this(STYLE_NONE);
		setWidths(DensityUtils.dp2px(2));
		setColors(Color.BLACK);
	}

	/**
	 * 上右下左一致
	 */
	public BorderStyle(int style) {
		this(style, style, style, style);
	}

	/**
	 * 上下一致，左右一致
	 */
	public BorderStyle(int topAndBottom, int leftAndRight) {
		this(topAndBottom, leftAndRight, topAndBottom, leftAndRight);
	}

	/**
	 * 左右一致
	 */
	public BorderStyle(int top, int leftAndRight, int bottom) {
		this(top, leftAndRight, bottom, leftAndRight);
	}

	/**
	 * 顺时针次序
	 */
	public BorderStyle(int top, int right, int bottom, int left) {
		// Styles are stored first, then every side gets a 2dp width and black, so callers change
		// widths or colors afterwards with the setters.
		setLeftStyle(left);
		setRightStyle(right);
		setTopStyle(top);
		setBottomStyle(bottom);
		setWidths(DensityUtils.dp2px(2));
		setColors(Color.BLACK);
	}

	/**
	 * width 上右下左相同
	 */
	public void setWidths(int width) {
		setWidths(width, width, width, width);
	}

	/**
	 * topAndBottom 上下相同，leftAndRight 左右相同
	 */
	public void setWidths(int topAndBottom, int leftAndRight) {
		setWidths(topAndBottom, leftAndRight, topAndBottom, leftAndRight);
	}

	/**
	 * width leftAndRight 左右相同
	 */
	public void setWidths(int top, int leftAndRight, int bottom) {
		setWidths(top, leftAndRight, bottom, leftAndRight);
	}

	/**
	 * 顺时针次序
	 */
	public void setWidths(int top, int right, int bottom, int left) {
		setLeftWidth(left);
		setRightWidth(right);
		setTopWidth(top);
		setBottomWidth(bottom);
	}

	/**
	 * 上右下左相同
	 */
	public void setColors(int color) {
		setColors(color, color, color, color);
	}

	/**
	 * 上下相同，左右相同
	 */
	public void setColors(int topAndBottom, int leftAndRight) {
		setColors(topAndBottom, leftAndRight, topAndBottom, leftAndRight);
	}

	/**
	 * 左右相同
	 */
	public void setColors(int top, int leftAndRight, int bottom) {
		setColors(top, leftAndRight, bottom, leftAndRight);
	}

	/**
	 * 顺时针次序
	 */
	public void setColors(int top, int right, int bottom, int left) {
		setLeftColor(left);
		setRightColor(right);
		setTopColor(top);
		setBottomColor(bottom);
	}

	public final void drawBorders(Canvas canvas, Block block, int start,
			int end, int left, int top, int right, int bottom, Paint paint) {
		int x, y;

		// Canvas strokes are centered on the line, so each vertical edge moves inward by half its
		// width to keep the stroke inside left..right; left 10 with leftWidth 4 gives x 12,
		// covering 10 to 14. Integer halving drops odd remainders: width 5 gives an offset of 2.
		x = left + leftWidth / 2;
		drawLine(canvas, x, top, x, bottom, leftColor, leftStyle, leftWidth,
				paint);

		x = right - rightWidth / 2;
		drawLine(canvas, x, top, x, bottom, rightColor, rightStyle, rightWidth,
				paint);

		// 上、下边框只在块的起止处绘制
		if (block.getStartIndex() == start) {
			// Only a range that begins at the block's start index gets the top edge, so a block
			// drawn as several ranges shows a single top.
			y = top + topWidth / 2;
			drawLine(canvas, left, y, right, y, topColor, topStyle, topWidth,
					paint);
		}
		if (block.getEndIndex() == end) {
			// A matching end index means this range finishes the block, so the bottom edge is
			// drawn here, inset by half its width like the others.
			y = bottom - bottomWidth / 2;
			drawLine(canvas, left, y, right, y, bottomColor, bottomStyle,
					bottomWidth, paint);
		}
	}

	/**
	 * Draws one edge with the caller's Paint, temporarily changing its color, stroke width and,
	 * for dashed or dotted, its path effect.
	 */
	private void drawLine(Canvas canvas, int startX, int startY, int stopX,
			int stopY, int color, int style, int width, Paint paint) {
		if (style == STYLE_NONE)
			return;

		// Saved so the caller's stroke width survives; the color is not put back, so callers set
		// their own color before reusing the Paint.
		float oldWidth = paint.getStrokeWidth();
		switch (style) {

		case STYLE_SOLID:
			paint.setColor(color);
			paint.setStrokeWidth(width);
			canvas.drawLine(startX, startY, stopX, stopY, paint);
			break;

		case STYLE_DASHED:
			if (dashEffect == null)
				dashEffect = new DashPathEffect(new float[] { 10, 5, 5, 5 }, 0);
			paint.setPathEffect(dashEffect);
			paint.setColor(color);
			paint.setStrokeWidth(width);
			canvas.drawLine(startX, startY, stopX, stopY, paint);
			break;

		case STYLE_DOTTED:
			if (dottedEffect == null)
				dottedEffect = new DashPathEffect(new float[] { 5, 5 }, 0);
			paint.setPathEffect(dottedEffect);
			paint.setColor(color);
			paint.setStrokeWidth(width);
			canvas.drawLine(startX, startY, stopX, stopY, paint);
			break;
		}
		// 恢复原设定，避免对外界造成影响。
		paint.setPathEffect(null);
		paint.setStrokeWidth(oldWidth);
	}

	/**
	 * @return the leftWidth
	 */
	public int getLeftWidth() {
		// Reports zero when the side is not drawn while the stored width stays; the other three
		// width getters follow the same rule.
		if (leftStyle == STYLE_NONE) {
			return 0;
		}
		return leftWidth;
	}

	/**
	 * @param leftWidth
	 *            the leftWidth to set
	 */
	public void setLeftWidth(int leftWidth) {
		this.leftWidth = leftWidth;
	}

	/**
	 * @return the rightWidth
	 */
	public int getRightWidth() {
		if (rightStyle == STYLE_NONE) {
			return 0;
		}
		return rightWidth;
	}

	/**
	 * @param rightWidth
	 *            the rightWidth to set
	 */
	public void setRightWidth(int rightWidth) {
		this.rightWidth = rightWidth;
	}

	/**
	 * @return the topWidth
	 */
	public int getTopWidth() {
		if (topStyle == STYLE_NONE)
			return 0;
		return topWidth;
	}

	/**
	 * @param topWidth
	 *            the topWidth to set
	 */
	public void setTopWidth(int topWidth) {
		this.topWidth = topWidth;
	}

	/**
	 * @return the bottomWidth
	 */
	public int getBottomWidth() {
		if (bottomStyle == STYLE_NONE) {
			return 0;
		}
		return bottomWidth;
	}

	/**
	 * @param bottomWidth
	 *            the bottomWidth to set
	 */
	public void setBottomWidth(int bottomWidth) {
		this.bottomWidth = bottomWidth;
	}

	/**
	 * @return the leftStyle
	 */
	public int getLeftStyle() {
		return leftStyle;
	}

	/**
	 * @param leftStyle
	 *            the leftStyle to set
	 */
	public void setLeftStyle(int leftStyle) {
		this.leftStyle = leftStyle;
	}

	/**
	 * @return the rightStyle
	 */
	public int getRightStyle() {
		return rightStyle;
	}

	/**
	 * @param rightStyle
	 *            the rightStyle to set
	 */
	public void setRightStyle(int rightStyle) {
		this.rightStyle = rightStyle;
	}

	/**
	 * @return the topStyle
	 */
	public int getTopStyle() {
		return topStyle;
	}

	/**
	 * @param topStyle
	 *            the topStyle to set
	 */
	public void setTopStyle(int topStyle) {
		this.topStyle = topStyle;
	}

	/**
	 * @return the bottomStyle
	 */
	public int getBottomStyle() {
		return bottomStyle;
	}

	/**
	 * @param bottomStyle
	 *            the bottomStyle to set
	 */
	public void setBottomStyle(int bottomStyle) {
		this.bottomStyle = bottomStyle;
	}

	/**
	 * @return the leftColor
	 */
	public int getLeftColor() {
		return leftColor;
	}

	/**
	 * @param leftColor
	 *            the leftColor to set
	 */
	public void setLeftColor(int leftColor) {
		this.leftColor = leftColor;
	}

	/**
	 * @return the rightColor
	 */
	public int getRightColor() {
		return rightColor;
	}

	/**
	 * @param rightColor
	 *            the rightColor to set
	 */
	public void setRightColor(int rightColor) {
		this.rightColor = rightColor;
	}

	/**
	 * @return the topColor
	 */
	public int getTopColor() {
		return topColor;
	}

	/**
	 * @param topColor
	 *            the topColor to set
	 */
	public void setTopColor(int topColor) {
		this.topColor = topColor;
	}

	/**
	 * @return the bottomColor
	 */
	public int getBottomColor() {
		return bottomColor;
	}

	/**
	 * @param bottomColor
	 *            the bottomColor to set
	 */
	public void setBottomColor(int bottomColor) {
		this.bottomColor = bottomColor;
	}

	/**
	 * Matches names case-insensitively, so "Solid" and "SOLID" both give STYLE_SOLID; null, empty
	 * and unrecognized names all give STYLE_NONE.
	 */
	public static int parseStyle(String styleStr) {
		int result = BorderStyle.STYLE_NONE;
		if (!TextUtils.isEmpty(styleStr)) {
			if (styleStr.equalsIgnoreCase("dotted")) {
				result = BorderStyle.STYLE_DOTTED;
			} else if (styleStr.equalsIgnoreCase("dashed")) {
				result = BorderStyle.STYLE_DASHED;
			} else if (styleStr.equalsIgnoreCase("solid")) {
				result = BorderStyle.STYLE_SOLID;
			}else{
				result = BorderStyle.STYLE_NONE;
			}
		}
		return result;
	}
}
