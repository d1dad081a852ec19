/*
 * One laid-out line or floating block. Layout code sets its range, margins, indent, spacing and
 * content size, and the padding derived from them goes to the base class. Each draw, hit test and
 * rectangle query recomputes every character's x and width in layoutChars, measuring characters
 * one at a time through TextUtil. Normal lines spread spare width between characters;
 * paragraph-final lines and lines before a break use the last-line alignment; other types keep
 * natural spacing.
 */
package com.quavivex.lereader.core.text.layout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.view.View;

import com.quavivex.lereader.core.text.Block;
import com.quavivex.lereader.core.text.SettingParam;
import com.quavivex.lereader.core.text.TextUtil;
import com.quavivex.lereader.core.text.style.ReplacementSpan;

/**
 * 一行文字（或一个浮动块）。内容宽高是字符宽度之和与最高字符的高度；
 * 边距、首行缩进和行距作为内边距算进总宽高，所以getBottom是下一行可用的顶边。
 * 普通行两端对齐，段落末行按对齐方式摆放，浮动块保持自身宽度。
 */
public class Line extends Patch {
    private int indent;
    private int spacing;
    private int marginLeft, marginTop, marginRight, marginBottom;
    private int layoutWidth, layoutHeight;
    private int lastLineAlign;
    private boolean paragraphEnd;
    private TextPaint paint;
    /**
     * Shared output of measure; it is read right after each call, so measurements must not
     * interleave.
     */
    private final Rect charRect = new Rect();

    public Line(SettingParam setting) {
        super(setting);
    }

    public void setFloatType(int type) {
        setType(type);
    }

    public int getFloatType() {
        return getType();
    }

    @Override
    public void setRange(int start, int end) {
        // Also copies the range into the inherited start and end fields that layoutChars, draw and
        // findOffset read.
        super.setRange(start, end);
        this.start = start;
        this.end = end;
    }

    public void setIndentAndSpacing(int indent, int spacing) {
        this.indent = indent;
        this.spacing = spacing;
        updatePadding();
    }

    public void setIndent(int indent) {
        this.indent = indent;
        updatePadding();
    }

    public void setMargins(int left, int top, int right, int bottom) {
        marginLeft = left;
        marginTop = top;
        marginRight = right;
        marginBottom = bottom;
        updatePadding();
    }

    private void updatePadding() {
        // Indent adds to the left padding and spacing to the bottom: margins 10/0/10/4 with indent
        // 32 and spacing 6 give padding 42, 0, 10, 10.
        setPadding(marginLeft + indent, marginTop, marginRight, spacing + marginBottom);
    }

    public void setContentSize(int width, int height) {
        setOrigin(width, height);
    }

    /** 文字宽度（不含边距和缩进） */
    @Override
    public int getContentWidth() {
        // layoutChars subtracts this value from the usable width to find the spare width.
        return contentLeft;
    }

    /** 文字高度（不含边距和行距） */
    @Override
    public int getContentHeight() {
        return contentTop;
    }

    public int getWidth() {
        return contentWidth;
    }

    public int getHeight() {
        return contentHeight;
    }

    public int getMarginTop() {
        return marginTop;
    }

    public int getMarginBottom() {
        return marginBottom;
    }

    public int getMarginLeft() {
        return marginLeft;
    }

    public int getMarginRight() {
        return marginRight;
    }

    /**
     * 行尾移到end，文字宽度减去移走字符的宽度。
     */
    public void trimEnd(int end, float removedWidth) {
        setRange(this.start, end);
        // The cast truncates: 300 wide, minus a trailing character 16.7 wide, becomes 284.
        setOrigin(contentLeft - (int) removedWidth, contentTop);
    }

    public void setLayoutSize(int width, int height) {
        layoutWidth = width;
        layoutHeight = height;
    }

    public void setLastLineAlign(int align) {
        lastLineAlign = align;
        // Any alignment also marks the line as a paragraph end, which turns off justification in
        // layoutChars.
        paragraphEnd = true;
    }

    public boolean isParagraphEnd() {
        return paragraphEnd;
    }

    /**
     * 各字符的左边x和宽度，写入xs/ws（下标为偏移-start），返回可见字符的行内容底边。
     */
    private int layoutChars(float[] xs, int[] ws) {
        // Counts both ends of the inclusive range; xs and ws must hold at least this many entries.
        int count = end - start + 1;
        for (int i = 0; i < count; i++) {
            measure(start + i);
            ws[i] = charRect.width();
        }
        float x = left + paddingLeft;
        float gap = 0;
        int extra = layoutWidth - paddingLeft - paddingRight - contentLeft;
        // Only normal lines with spare width are adjusted.
        if (type == TYPE_NORMAL && extra > 0) {
            // Paragraph end or break: the spare width shifts the start for centre or right, so 40
            // spare gives x + 20 when centred; left leaves x as it is.
            if (paragraphEnd || endsWithBreak()) {
                if (lastLineAlign == Block.ALIGN_CENTER) {
                    x += extra / 2;
                } else if (lastLineAlign == Block.ALIGN_RIGHT) {
                    x += extra;
                }
            } else if (count > 1) {
                // Justification: spare width over count - 1 gaps, so 30 spare across 4 characters
                // adds 10 after each of the first three; a single character gets none.
                gap = extra / (float) (count - 1);
            }
        }
        for (int i = 0; i < count; i++) {
            xs[i] = x;
            x += ws[i] + gap;
        }
        // Shared bottom of the text area; draw sets every character on it.
        return top + paddingTop + contentTop;
    }

    private boolean endsWithBreak() {
        char ch = text.charAt(end);
        // True when the last character is a newline, the line reaches the end of the text, or a
        // newline follows it.
        return ch == '\n' || end + 1 >= text.length() || text.charAt(end + 1) == '\n';
    }

    private CharacterStyle[] measure(int pos) {
        if (paint == null) {
            paint = new TextPaint();
        }
        // Reset from the setting so spans applied for the previous character do not carry over.
        paint.set(setting.getTextPaint());
        // The character's own Block supplies its spans; replacements are bounded by the setting's
        // content rect.
        Block block = text.findBlock(pos);
        Rect content = setting.getContentRect();
        TextUtil.measureChar(block, paint, pos, content.width(), content.height(), charRect);
        return block.getSpans();
    }

    @Override
    public void draw(Canvas canvas) {
        if (!isBound() || start < 0) {
            return;
        }
        int count = end - start + 1;
        float[] xs = new float[count];
        int[] ws = new int[count];
        int bottom = layoutChars(xs, ws);
        CharSequence chars = text.getText();
        for (int i = 0; i < count; i++) {
            int pos = start + i;
            char ch = text.charAt(pos);
            // Separators have zero width from measure and are not drawn.
            if (ch == '\n' || ch == '\u2029' || ch == 0) {
                continue;
            }
            // Measured again because after layoutChars charRect holds only the last character;
            // this character's height places its background and replacement box above the shared
            // bottom.
            CharacterStyle[] spans = measure(pos);
            int height = charRect.height();
            // Reset so measure-state changes are dropped before the draw-state spans apply colour,
            // background and similar.
            paint.set(setting.getTextPaint());
            for (CharacterStyle span : spans) {
                span.updateDrawState(paint);
            }
            ReplacementSpan replacement = TextUtil.getSpan(spans, ReplacementSpan.class);
            if (replacement != null && chars instanceof Spanned) {
                Spanned spanned = (Spanned) chars;
                int s = spanned.getSpanStart(replacement);
                // Only the replacement's first character draws it, in a box from this character's
                // x and measured size; its other characters are skipped.
                if (s == pos) {
                    Rect content = setting.getContentRect();
                    replacement.draw(canvas, chars, s, spanned.getSpanEnd(replacement), (int) xs[i], bottom - height,
                            (int) xs[i] + ws[i], bottom, content.width(), content.height(), paint);
                }
                continue;
            }
            // A background set by a span is filled behind the glyph, then the text colour is put
            // back.
            if (paint.bgColor != 0) {
                int color = paint.getColor();
                paint.setColor(paint.bgColor);
                canvas.drawRect(xs[i], bottom - height, xs[i] + ws[i], bottom, paint);
                paint.setColor(color);
            }
            Paint.FontMetricsInt fm = paint.getFontMetricsInt();
            // Baseline is bottom minus descent, so descenders end on the line bottom.
            canvas.drawText(chars, pos, pos + 1, xs[i], bottom - fm.descent, paint);
        }
    }

    /**
     * 点在链接文字上时交给链接处理。
     */
    @Override
    public boolean onClick(View v, int x, int y) {
        // Strict lookup so taps between characters open no link; only the first ClickableSpan at
        // that offset runs.
        int offset = findOffset(x, y, true);
        if (offset < 0 || !(text.getText() instanceof Spanned)) {
            return false;
        }
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(offset, offset + 1, ClickableSpan.class);
        if (links.length == 0) {
            return false;
        }
        links[0].onClick(v);
        return true;
    }

    @Override
    public Rect getHeadRect() {
        return new Rect(left, top, right, this.bottom);
    }

    @Override
    public int findOffset(int x, int y, boolean strict) {
        if (!isBound() || start < 0) {
            return -1;
        }
        int count = end - start + 1;
        float[] xs = new float[count];
        int[] ws = new int[count];
        layoutChars(xs, ws);
        for (int i = 0; i < count; i++) {
            // Hit test on x alone; y is not checked.
            if (x >= xs[i] && x < xs[i] + ws[i]) {
                return start + i;
            }
        }
        if (strict) {
            return -1;
        }
        // A point left of the first character maps to start, any other miss to end.
        return x < xs[0] ? start : end;
    }

    @Override
    public Rect getRectAt(int offset) {
        if (!isBound() || offset < start || offset > end) {
            return null;
        }
        int count = end - start + 1;
        float[] xs = new float[count];
        int[] ws = new int[count];
        int bottom = layoutChars(xs, ws);
        int i = offset - start;
        // Height is the line's text height, so every rect is equally tall even when a glyph is
        // shorter.
        return new Rect((int) xs[i], bottom - contentTop, (int) xs[i] + ws[i], bottom);
    }
}
