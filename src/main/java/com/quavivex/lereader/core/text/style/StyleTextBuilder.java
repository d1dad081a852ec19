/*
 * Spannable text that can report a span change on demand: notifySpanChanged passes the given old
 * and new ranges to every SpanWatcher attached anywhere in the text.
 */
package com.quavivex.lereader.core.text.style;

import android.text.SpanWatcher;
import android.text.SpannableStringBuilder;

/**
 * 带样式的文本；异步加载完成的样式通过notifySpanChanged通知文本上的SpanWatcher（如TextView）重绘。
 */
public class StyleTextBuilder extends SpannableStringBuilder {

    public void notifySpanChanged(Object span, int oldStart, int oldEnd, int newStart, int newEnd) {
        SpanWatcher[] watchers = getSpans(0, length(), SpanWatcher.class);
        for (SpanWatcher watcher : watchers) {
            watcher.onSpanChanged(this, span, oldStart, oldEnd, newStart, newEnd);
        }
    }
}
