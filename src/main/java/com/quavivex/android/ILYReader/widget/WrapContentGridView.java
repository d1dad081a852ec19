/*
 * Replaces the parent's height spec with a very large AT_MOST spec. GridView then measures every
 * row and takes their full height, so it can sit inside a scrolling list without a height limit of
 * its own.
 */
package com.quavivex.android.ILYReader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * 放在列表行里的GridView: 高度随全部行展开 (书城推荐位 wcgv)
 */
public class WrapContentGridView extends GridView {

    public WrapContentGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Shifting right by 2 keeps the size inside MeasureSpec's size bits, because the top two
        // bits of a spec hold the mode.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST));
    }
}
