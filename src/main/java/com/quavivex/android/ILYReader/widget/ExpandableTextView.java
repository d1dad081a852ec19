/*
 * Starts collapsed at COLLAPSED_LINES lines with an end ellipsis and listens to its own clicks.
 * Each click flips the expanded flag and swaps the line limit between that value and
 * Integer.MAX_VALUE.
 */
package com.quavivex.android.ILYReader.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

/**
 * 简介文字: 默认显示前几行, 点击展开/收起
 */
public class ExpandableTextView extends AppCompatTextView implements View.OnClickListener {

    private static final int COLLAPSED_LINES = 3;

    private boolean expanded;

    public ExpandableTextView(Context context) {
        this(context, null);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMaxLines(COLLAPSED_LINES);
        setEllipsize(TextUtils.TruncateAt.END);
        // Calling setOnClickListener from outside replaces this listener, and the expand toggle
        // then stops working.
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        expanded = !expanded;
        setMaxLines(expanded ? Integer.MAX_VALUE : COLLAPSED_LINES);
    }
}
