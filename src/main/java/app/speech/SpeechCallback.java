/*
 * Receives reading events from SpeechPlayer. Begin reports the segment's byte offset and size,
 * pause and resume follow the engine, onCompleted carries any engine error, and onStopped marks
 * the countdown's end.
 */
package app.speech;

import com.iflytek.cloud.SpeechError;

public interface SpeechCallback {

	/** 段落开始 **/
	public void onSpeakBegin(int contentOffset, int wordSize);
	
	/** 段落进度 **/
	public void onSpeakProgress(int percent, int beginPos, int endPos);
	
	/** 播放暂停 **/
	public void onSpeakPaused();
	/** 播放继续 **/
	public void onSpeakResumed();
	
	/** 缓冲进度 **/
	public void onBufferProgress(int percent, int beginPos, int endPos, String info);
	
	/** 音频位置 **/
	public void onSegmentChanged(int segmentIndex);

	/** 播放完成 **/
	public void onCompleted(SpeechError error);

	/** 定时停止 **/
	public void onStopped();
}
