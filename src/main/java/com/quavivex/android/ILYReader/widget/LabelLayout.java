/*
 * Arranges children left to right and wraps to a new line when the next one would pass the right
 * edge, with horizontal and vertical gaps that XML can override. onMeasure takes the full spec
 * width and counts lines to get the height, stopping at maxLines. onLayout then places the
 * children line by line. Every line is given the first child's measured height.
 */
package com.quavivex.android.ILYReader.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.quavivex.android.ILYReader.R;

/**
 * 标签布局 该布局将依据当前可用组件的宽度对孩子们进行布局， 同時允许显示多行标签
 */
public class LabelLayout extends ViewGroup {

	/**
	 * 垂直间距 px
	 */
	private int verticalSpacing = 30;
	/**
	 * 水平间距 px
	 */
	private int horizontalSpacing = 40;
	/**
	 * 最大行数
	 */
	private int maxLines = Integer.MAX_VALUE;
	
	public LabelLayout(Context context) {
		super(context);
		applyAttributes(context, null);
	}
	
	public LabelLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyAttributes(context, attrs);
	}
	
	/**
	 * 处理属性
	 * @param context 上下文对象
	 * @param attrs 属性
	 */
	private void applyAttributes(Context context, AttributeSet attrs) {
		if (attrs != null) {
			// Values are read by position in the R.styleable.LabelLayout array (0 vertical
			// spacing, 1 max lines, 2 horizontal spacing), so these indices must match that
			// array's order; unset attributes keep the field defaults.
			TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.LabelLayout);
			verticalSpacing = array.getDimensionPixelOffset(0, verticalSpacing);
			horizontalSpacing = array.getDimensionPixelOffset(2, horizontalSpacing);
			maxLines = array.getInt(1, maxLines);
			array.recycle();
		}
	}

	/** 
	 * 1、获取高度,重点是wrap_content准确值的获取
	 * 2、Offset,控制每行放几个标签
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		
		// Width is always the spec's size, even for wrap_content; only the height comes from the
		// children.
		int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
		int measureHeight = getPaddingTop() + getPaddingBottom();
		if (getChildCount() > 0) {
			View childView = getChildAt(0);
			int width = childView.getMeasuredWidth();
			// The first line's height is the first child's height. Each wrapped line adds the
			// first child's height plus verticalSpacing.
			measureHeight+= childView.getMeasuredHeight();
			int measuredWidth = getPaddingLeft() + width + getPaddingRight();
			int lineNum = 1;//行数
			for (int i=1; i<getChildCount(); i++) {
				childView = getChildAt(i);
				width = childView.getMeasuredWidth();
				// Example with width 300, no padding, spacing 40 and children 100 wide: 100, then
				// 100 + 100 + 40 = 240 fits, then 240 + 100 + 40 = 380 > 300 wraps, so three
				// children take two lines and height h + (h + 30).
				if (measuredWidth + width + horizontalSpacing > measureWidth) {
					// Once maxLines lines are counted the loop stops, so later children add no
					// height.
					if (lineNum >= maxLines) {
						break;
					}
					lineNum++;
					//增加一行
					measuredWidth = getPaddingLeft() + width + getPaddingRight();
					measureHeight += getChildAt(0).getMeasuredHeight() + verticalSpacing;
				}
				else {
					measuredWidth += width + horizontalSpacing;
				}
 			}
		}
		
		setMeasuredDimension(measureWidth, measureHeight);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int maxWidth = getMeasuredWidth();
		int leftOffset = getPaddingLeft();
		int topOffset = getPaddingTop() ;
		if (getChildCount() > 0) {
			View childView = getChildAt(0);
			int height = childView.getMeasuredHeight();
			childView.layout(getPaddingLeft(), topOffset, getPaddingLeft() + childView.getMeasuredWidth(), topOffset + height);
			leftOffset += childView.getMeasuredWidth() + horizontalSpacing;
			for (int i=1; i<getChildCount(); i++) {
				childView = getChildAt(i);
				int width = childView.getMeasuredWidth();
				int right = leftOffset + width;
				// A child wraps when its right edge would pass the inner right edge; it then
				// starts at the left padding, one first-child height plus verticalSpacing lower.
				if (right > maxWidth - getPaddingRight()) {
					leftOffset = getPaddingLeft() + width + horizontalSpacing;
					topOffset += height + verticalSpacing;
					childView.layout(getPaddingLeft(), topOffset, getPaddingLeft() + width, topOffset+height);
				}
				else {
					childView.layout(leftOffset, topOffset, right, topOffset+height);
					leftOffset += width + horizontalSpacing;
				}
			}
		}
	}
	
	/**
	 * 清除所有标签
	 */
	public void clearLabels() {
		removeAllViews();
	}
}
