/*
 * Tags text with an index without changing how it is painted, since updateDrawState is empty; as
 * an UpdateLayout span, it makes layouts reflow when it changes.
 */
package com.quavivex.lereader.core.text.style;

import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateLayout;

public class StyleTag extends CharacterStyle implements UpdateLayout {

	public static final int TYPE_FIRST = 0, TYPE_SECOND = 1;

	private int index;

	public StyleTag(int index) {
		this.index = index;
	}

	@Override
	public void updateDrawState(TextPaint tp) {

	}

	public int getIndex() {
		return index;
	}

}
