/*
 * Receives status changes and playback progress for a given voice id.
 */
package com.quavivex.lereader.core.text.style;

public interface SpanEventListener {
	public void onStatus(int status, String voiceId);

	public void onProgress(long duration,long playedTime,String voiceId);
}
