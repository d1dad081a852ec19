/*
 * Exposes a span's voice id and duration, and whether playback may proceed.
 */
package com.quavivex.lereader.core.text.style;

public interface SpanInfo {
	
	public boolean isPlayable(long playedTime);
	
	public long getDuration();
	
	public String getVoiceId();
}
