/*
 * Measuring helpers for line layout. They test whether a punctuation mark may start a line, pick
 * the first span of a given class out of a span array, and size one character of a Block once its
 * metric-affecting spans are on the paint. measureChar is what Line calls for every character; it
 * writes into a Rect the caller owns, so no object is made per character.
 */
package com.quavivex.lereader.core.text;

import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.MetricAffectingSpan;

import com.quavivex.lereader.core.text.style.ReplacementSpan;

/**
 * 排版用的文字工具。
 */
public class TextUtil {

    /** 不能出现在行首的标点 */
    private static final String LINE_START_FORBIDDEN = "，。、；：？！）》」』】〉”’…—,.;:?!)]}%";

    /**
     * True when ch is in the forbidden set; for example '，' or ')' gives true and a letter gives
     * false.
     */
    public static boolean isLineStartForbidden(char ch) {
        return LINE_START_FORBIDDEN.indexOf(ch) >= 0;
    }

    @SuppressWarnings("unchecked")
    public static <T> T getSpan(CharacterStyle[] spans, Class<T> type) {
        if (spans != null) {
            for (CharacterStyle span : spans) {
                if (type.isInstance(span)) {
                    return (T) span;
                }
            }
        }
        return null;
    }

    /**
     * Same lookup as getSpan, with the result typed as Object.
     */
    public static Object findSpan(CharacterStyle[] spans, Class<?> type) {
        return getSpan(spans, type);
    }

    /**
     * 把block的样式作用到paint上后量出pos处字符的大小，写入out（宽、高）。
     * 换行和NUL不占空间；替换样式（图片等）在它的第一个字符上取整体大小，其余字符不占空间。
     */
    public static void measureChar(Block block, TextPaint paint, int pos, int maxWidth, int maxHeight, Rect out) {
        CharSequence text = block.getText();
        char ch = block.charAt(pos);
        // Line and paragraph separators and NUL report a zero Rect and return before any span
        // touches the paint.
        if (ch == '\n' || ch == '\u2029' || ch == 0) {
            out.set(0, 0, 0, 0);
            return;
        }
        CharacterStyle[] spans = block.getSpans();
        // This changes the paint; Line.measure resets it with paint.set before each call so sizes
        // from earlier characters do not pile up.
        applyMeasure(spans, paint);
        ReplacementSpan replacement = getSpan(spans, ReplacementSpan.class);
        if (replacement != null && text instanceof Spanned) {
            Spanned spanned = (Spanned) text;
            int start = spanned.getSpanStart(replacement);
            // A replacement over several characters is sized once, at its first character; for a
            // span over 3 characters the first gets the full size and the other two get 0x0.
            if (pos == start) {
                replacement.getSize(paint, text, start, spanned.getSpanEnd(replacement), maxWidth, maxHeight, out);
            } else {
                out.set(0, 0, 0, 0);
            }
            return;
        }
        float width;
        // measureText runs while holding the block's page style object as a lock, so measurements
        // that share that object run one at a time.
        synchronized (block.getPageStyle()) {
            width = paint.measureText(text, pos, pos + 1);
        }
        // Width is rounded up, so 15.2 becomes 16; height comes from the font alone and is the
        // same for every character.
        out.set(0, 0, (int) Math.ceil(width), lineHeight(paint));
    }

    static void applyMeasure(CharacterStyle[] spans, TextPaint paint) {
        // Only metric-affecting spans are applied here; draw-only spans such as colours are
        // applied later by Line.draw.
        for (CharacterStyle span : spans) {
            if (span instanceof MetricAffectingSpan) {
                ((MetricAffectingSpan) span).updateMeasureState(paint);
            }
        }
    }

    /**
     * 一行文字的高度：字体的上下沿之差。
     */
    public static int lineHeight(Paint paint) {
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // Ascent is negative, so ascent -30 and descent 8 give a height of 38.
        return fm.descent - fm.ascent;
    }
}
