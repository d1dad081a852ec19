/*
 * Combines bounds, voice info and events with width and idle checks.
 */
package com.quavivex.lereader.core.text.style;

public interface VoiceCapable extends BoundsAware,SpanInfo,SpanEventListener{
	
	public long getWidth(int textStartIndex,int textEndIndex);
	
	public boolean isIdle();
}
