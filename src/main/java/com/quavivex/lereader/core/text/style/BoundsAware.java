/*
 * Lets an item receive its drawn bounds and report whether it has voice.
 */
package com.quavivex.lereader.core.text.style;

import android.graphics.RectF;

public interface BoundsAware {

	public void setBounds(RectF bounds);
	
	public boolean hasVoice();
}
