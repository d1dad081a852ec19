/*
 * A pull-to-refresh container with no behavior of its own: both constructors pass straight to
 * SwipeRefreshLayout, so the refresh callbacks and the spinner state come from it.
 */
package com.quavivex.android.ILYReader.widget.refreshlayout;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * 下拉刷新容器; OnRefreshListener/setOnRefreshListener/setRefreshing沿用SwipeRefreshLayout
 */
public class RecyclerRefreshLayout extends SwipeRefreshLayout {

    public RecyclerRefreshLayout(Context context) {
        super(context);
    }

    public RecyclerRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
