/*
 * Adds nothing to LinearLayout beyond its two constructors, so any dots it shows are children
 * added by the code that uses it.
 */
package com.quavivex.android.ILYReader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 引导页底部的圆点指示条
 */
public class BannerIndicator extends LinearLayout {

    public BannerIndicator(Context context) {
        super(context);
    }

    public BannerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
