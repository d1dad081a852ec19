/*
 * Base for laid-out pieces of a Block that cover the inclusive range [textStart, textEnd]. A piece
 * draws or answers hit tests only after bind has given it a host and text, and recycle clears both
 * so isBound turns false again. Subclasses supply drawing, offset lookup and per-character
 * rectangles; clicks, selection and completion have fixed defaults.
 */
package com.quavivex.lereader.core.text.layout;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import com.quavivex.lereader.core.text.Block;
import com.quavivex.lereader.core.text.LayoutHost;
import com.quavivex.lereader.core.text.SettingParam;

/**
 * 排版结果的基类：覆盖文本[textStart, textEnd]（闭区间），绑定到宿主和文本后才能绘制。
 */
public abstract class AbsPatch {
    protected SettingParam setting;
    protected Block text;
    protected int textStart;
    protected int textEnd;
    protected LayoutHost owner;

    public AbsPatch(SettingParam setting) {
        this.setting = setting;
    }

    public int getStartIndex() {
        return textStart;
    }

    public int getEndIndex() {
        return textEnd;
    }

    /**
     * Same values as getStartIndex and getEndIndex.
     */
    public int getStart() {
        return textStart;
    }

    public int getEnd() {
        return textEnd;
    }

    public void setRange(int start, int end) {
        this.textStart = start;
        this.textEnd = end;
    }

    public boolean isBound() {
        // Both host and text must be set; Line's draw and findOffset do nothing, or return -1,
        // until then.
        return owner != null && text != null;
    }

    public void bind(LayoutHost host, Block text) {
        this.owner = host;
        this.text = text;
    }

    public void recycle() {
        owner = null;
        text = null;
    }

    public abstract void draw(Canvas canvas);

    public boolean isSelected() {
        return false;
    }

    public boolean onClick(View v, int x, int y) {
        return false;
    }

    public boolean isFinished() {
        return true;
    }

    public abstract Rect getHeadRect();

    /**
     * 点(x, y)处字符的偏移；strict时点不在字符上返回-1，否则取最近的字符。
     */
    public abstract int findOffset(int x, int y, boolean strict);

    public abstract Rect getRectAt(int offset);
}
