/*
 * Replaces a run of text with a square voice icon whose image follows the playback status the
 * provider reports for this span's voice id. The span registers itself with the provider at
 * construction and holds the provider only through a soft reference. Once the provider is
 * collected, nothing is drawn, isIdle is false and the duration is zero. Icons are fetched lazily
 * and cached until releaseDrawables clears them.
 */
package com.quavivex.lereader.core.text.style;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.lang.ref.SoftReference;

/**
 * 语音
 * 
 */
public class VoiceSpan extends ReplacementSpan implements VoiceCapable, Recyclable {
	
	private SoftReference<VoiceDrawableProvider> listenerRef;
	private String voiceId;
	private Drawable idleIcon, doneIcon, playingIcon;
	
	private int measuredSize;
	private float lastTextSize;
	
	public VoiceSpan(String voiceId, VoiceDrawableProvider listener){
		this.voiceId = voiceId;
		// -1 never equals a real text size, so the first getSize call always measures.
		this.lastTextSize = -1;
		if(listener != null){
			listenerRef = new SoftReference<VoiceDrawableProvider>(listener);
			listener.addListener(this);
		}
	}
	
	@Override
	public void setBounds(RectF bounds) {
		
	}
	
	@Override
	public boolean isPlayable(long playedTime) {
		return true;
	}

	@Override
	public void onStatus(int id, String text) {
		
	}

	@Override
	public void onProgress(long duration, long playedTime, String text) {
		
	}

	@Override
	public void onDetach() {
		
	}

	public void setVoiceId(String voiceId) {
		this.voiceId = voiceId;
	}
	
	@Override
	public boolean hasVoice() {
		return !TextUtils.isEmpty(voiceId);
	}
	
	@Override
	public void releaseDrawables() {
		if(idleIcon != null){
			idleIcon.setCallback(null);
			idleIcon = null;
		}
		if(playingIcon != null){
			playingIcon.setCallback(null);
			playingIcon = null;
		}
		if(doneIcon != null){
			doneIcon.setCallback(null);
			doneIcon = null;
		}
	}
	
	@Override
	public String getVoiceId() {
		return voiceId;
	}
	
	@Override
	public boolean isIdle() {
		// Idle only while the provider is still reachable and reports status 0 for this id.
		return listenerRef != null && listenerRef.get() != null && listenerRef.get().getStatus(voiceId) == 0;
	}

	@Override
	public long getWidth(int textStartIndex, int textEndIndex) {
		return getDuration();
	}

	@Override
	public void getSize(Paint paint, CharSequence text, int start, int end,
			int y, int lineStart, Rect fm) {
		if(lastTextSize != paint.getTextSize()){
			// The side is 1.5 times the width of one Chinese character, truncated: a 20 px
			// character gives 30 px. It is recomputed only when the text size changes.
			measuredSize = (int)(paint.measureText("测") * 1.5);
			lastTextSize = paint.getTextSize();
		}
		fm.set(0, 0, measuredSize, measuredSize);
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end,
			int x, int y, int lineStart, int lineEnd, int left, int top,
			Paint paint) {
		VoiceDrawableProvider listener = listenerRef != null ? listenerRef.get() : null;
		if(listener == null){
			return;
		}
		int status = listener.getStatus(voiceId);
		// Status 0 shows the idle icon from getIcon1, 5 the done icon from getIcon3, and any other
		// value the playing icon from getIcon2. Each icon is fetched once and reused, with bounds
		// taken from x, y, lineStart and lineEnd as passed.
		if(status==0){
			if(idleIcon == null){
				idleIcon = listener.getIcon1();
			}
			idleIcon.setBounds(x, y, lineStart, lineEnd);
			idleIcon.draw(canvas);
		}else if(status==5){
			if(doneIcon == null){
				doneIcon = listener.getIcon3();
			}
			doneIcon.setBounds(x, y, lineStart, lineEnd);
			doneIcon.draw(canvas);
		}else{
			if(playingIcon == null){
				playingIcon = listener.getIcon2();
			}
			playingIcon.setBounds(x, y, lineStart, lineEnd);
			playingIcon.draw(canvas);
		}
	}

	@Override
	public long getDuration() {
		return listenerRef != null && listenerRef.get() != null ? listenerRef.get().getDuration(voiceId) : 0;
	}
}
