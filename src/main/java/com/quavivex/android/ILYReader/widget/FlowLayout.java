/*
 * Places children left to right and wraps to a new row when a child's margin box would pass the
 * right padding edge. layoutChildren serves both passes: onMeasure calls it without placing
 * anything to get the total height, and onLayout calls it with the final width to position
 * children. Using one routine keeps the row breaks the same in both passes. The layout-params
 * overrides make every child carry MarginLayoutParams, which that routine casts to.
 */
package com.quavivex.android.ILYReader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 流式布局: 子View按行排列, 一行放不下时换行(用子View的margin作间距)
 */
public class FlowLayout extends ViewGroup {

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 添加完子View后重新排列
     */
    public void refreshLayout() {
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // measureChildren ignores child margins, so a child's measured size is not reduced to
        // leave room for them.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        // Width is always the full spec size, even under WRAP_CONTENT. Only the height is resolved
        // from the content.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = layoutChildren(width, false);
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutChildren(r - l, true);
    }

    /**
     * 排列子View, 返回总高度
     */
    private int layoutChildren(int width, boolean layout) {
        int right = width - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // A child starts a new row only if the current row already has something in it. A
            // child wider than an empty row is still placed there and overflows. Example: with
            // right 300, x 250 and w 80, 330 > 300, so the child moves down by the tallest height
            // in the row.
            if (x + w > right && x > getPaddingLeft()) {
                x = getPaddingLeft();
                y += lineHeight;
                lineHeight = 0;
            }
            if (layout) {
                int cl = x + lp.leftMargin;
                int ct = y + lp.topMargin;
                child.layout(cl, ct, cl + child.getMeasuredWidth(), ct + child.getMeasuredHeight());
            }
            x += w;
            lineHeight = Math.max(lineHeight, h);
        }
        // Height ends at the bottom of the last row. With no visible children it is just the top
        // padding plus the bottom padding.
        return y + lineHeight + getPaddingBottom();
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    /**
     * Rejecting other types makes addView convert them through generateLayoutParams(LayoutParams),
     * so the cast in layoutChildren holds.
     */
    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }
}
