/*
 * Character style that copies a TextStyle's background color into the paint. It keeps the
 * TextStyle by reference, so a later change to its bgColor shows on the next draw.
 */
package com.quavivex.android.ILYReader.bean;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

import selection.TextStyle;

/**
 * 书摘/朗读的高亮样式：绘制时把样式的底色交给画笔（ChapterPageView 按 bgColor 画背景）
 */
public class BookDigestsSpan extends CharacterStyle {
	private final TextStyle style;

	public BookDigestsSpan(TextStyle style) {
		this.style = style;
	}

	@Override
	public void updateDrawState(TextPaint tp) {
		tp.bgColor = style.bgColor;
	}
}
