/*
 * Measures and draws text at 80% size with a -0.25 skew, a forward slant, so measured widths match
 * what is drawn.
 */
package com.quavivex.lereader.core.text.style;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class ShrinkSkewSpan extends MetricAffectingSpan {
	
	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setTextSize(ds.getTextSize() * 0.8f);
		ds.setTextSkewX(-0.25f);
	}

	@Override
	public void updateMeasureState(TextPaint p) {
		p.setTextSize(p.getTextSize() * 0.8f);
		p.setTextSkewX(-0.25f);
	}
}
