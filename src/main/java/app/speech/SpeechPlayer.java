/*
 * Reads text aloud through the com.iflytek.cloud SpeechSynthesizer, one punctuation-delimited
 * segment at a time. splitAndLoad must run first to cut the text into segments; speakNext then
 * plays the segment at segmentIndex and advances it, and seekTo restarts from any index. Engine
 * events update the shared state field and are forwarded to the SpeechCallback and
 * SpanEventListener, with positions counted in bytes of the chosen charset. A countdown Timer
 * notifies the callback when it expires, and a static instance points at the newest player until
 * destroy clears it.
 */
package app.speech;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;
import com.quavivex.lereader.core.text.style.SpanEventListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 语音朗读器
 * 
 */
public class SpeechPlayer {

	/** 语音设置偏好name **/
	private static final String PREFS_NAME = "read_setting_prefs";
	/** 播放引擎状态 **/
	private final static int STATE_STOPPED = 0;
	private final static int STATE_PLAYING = 1;
	private final static int STATE_PAUSED = 2;
	/** 当前播放引擎状态 **/
	private int state = STATE_STOPPED;
	
	/** 最近创建、尚未销毁的朗读器，供菜单的朗读条使用 **/
	private static SpeechPlayer instance;
	/**
	 * Receives progress as current index out of segment count, plus status codes. It may be null.
	 */
	private SpanEventListener spanEventListener;

	/** 默认音色 **/
	private static final String PREF_SPEAKER_KEY = "speaker";
	
	private Activity activity;
	private SpeechCallback callback;
	//语音
	private SpeechSynthesizer synthesizer;
	// 语音分割段落
	private String[] segments;
	/**
	 * Index of the next segment to speak. speakNext post-increments it, so the segment now playing
	 * is segmentIndex - 1.
	 */
	private int segmentIndex = 0;
	/**
	 * Charset used by measureBytes. When it is empty, offsets count characters instead of bytes.
	 */
	private String charsetName;
	
	/** 播放计时器相关 **/
	private Timer timer;
	/**
	 * Seconds left on the countdown, decremented on the Timer thread.
	 */
	private int remainingSeconds;
	
	// 语速等设置
	private SharedPreferences prefs;
	
	private SynthesizerListener speakListener = new SynthesizerListener(){

		@Override
		public void onBufferProgress(int pct, int start, int end, String info) {}
		@Override
		public void onCompleted(SpeechError err) {
			if(callback != null){
				callback.onCompleted(err);
			}
		}
		@Override
		public void onEvent(int callbackCode, int arg1, int arg2, Bundle arg3) {}
		@Override
		public void onSpeakBegin() {
			// The offset is the byte total of all earlier segments. For example, segments "ab,"
			// and "你好" in UTF-8 give the second an offset of 3 and a size of 6. This handler calls
			// callback without a null check, so setCallback must come before speaking.
			callback.onSpeakBegin(calcOffset(getCurrentIndex()), measureBytes(segments[getCurrentIndex()]));
			if(spanEventListener != null){
				spanEventListener.onProgress(getCurrentPosition(), getDuration(), null);
			}
		}
		@Override
		public void onSpeakPaused() {
			state = STATE_PAUSED;
			if(callback != null){
				callback.onSpeakPaused();
			}
		}
		@Override
		public void onSpeakProgress(int pct, int start, int end) {
			callback.onSpeakProgress(pct, start, end);
		}
		@Override
		public void onSpeakResumed() {
			state = STATE_PLAYING;
			if(callback != null){
				callback.onSpeakResumed();
			}
		}
		
	};
	
	private InitListener initListener = new InitListener(){

		@Override
		public void onInit(int state) {
			// A non-zero init result code is passed on through onSegmentChanged.
			if(callback != null && state != 0){
				callback.onSegmentChanged(state);
			}
		}
		
	};
	

	
	public SpeechPlayer(Context context){
		// The context must be an Activity, because the timer uses it to run stopTimer on the UI
		// thread.
		activity = (Activity)context;
		prefs = context.getSharedPreferences(PREFS_NAME, 0);
		initSynthesizer();
		// Each new player replaces the static instance, so getInstance returns the newest one.
		instance = this;
	}

	public static SpeechPlayer getInstance(){
		return instance;
	}

	public void setSpanEventListener(SpanEventListener listener){
		spanEventListener = listener;
	}

	private void notifyStatus(){
		if(spanEventListener != null){
			// Status code 0 means playing and 1 means paused or stopped.
			spanEventListener.onStatus(isPlaying() ? 0 : 1, null);
		}
	}

	public boolean isPlaying(){
		return state == STATE_PLAYING;
	}

	/** 以句为单位的进度 **/
	public int getCurrentPosition(){
		return getCurrentIndex();
	}

	public int getDuration(){
		return segments == null ? 0 : segments.length;
	}

	public boolean isSeekable(){
		return segments != null;
	}

	public boolean isSpeaking(){
		return synthesizer.isSpeaking();
	}

	public void setPlaying(boolean playing){
		if(playing){
			resume();
		}else{
			pause();
		}
	}

	/** 从第position句开始朗读 **/
	public void seekTo(int position){
		synthesizer.stopSpeaking();
		// Speaking is stopped first because speakNext refuses to start while the engine is busy.
		// The index is clamped to the segment count; at the count, speakNext finds nothing left.
		segmentIndex = Math.min(position, getDuration());
		speakNext();
	}

	public static String formatTime(int seconds){
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
	}

	private void initSynthesizer(){
		synthesizer = SpeechSynthesizer.createSynthesizer(activity, initListener);
		applyParameters();
	}
	
	public void setCallback(SpeechCallback pCallback){
		callback = pCallback;
	}

	/** 朗读内容段落 **/
	public synchronized boolean speakNext(){
		// Requires splitAndLoad to have filled segments. While the engine is still speaking it
		// does nothing, so a second call cannot cut off the current segment.
		if(segmentIndex<segments.length && !synthesizer.isSpeaking()){
			boolean result = true;
			state = STATE_PLAYING;
			String texts = segments[segmentIndex++];
			// An empty segment still uses up its index and returns true without starting speech.
			if(!TextUtils.isEmpty(texts)){
				synthesizer.startSpeaking(texts, speakListener);
			}
			if(segmentIndex>segments.length){
				result = false;
			}
			return result;
		}else{
			return false;
		}
	}

	/** 改变状态 **/
	public void setPlayingState(){
		state = STATE_PLAYING;
		notifyStatus();
	}
	public void stop(){
		synthesizer.stopSpeaking();
		state = STATE_STOPPED;
		notifyStatus();
		// Stopping reports onCompleted(null) to the callback even though the engine did not
		// finish.
		if(callback != null){
			callback.onCompleted(null);
		}
	}
	public void pause(){
		synthesizer.pauseSpeaking();
		state = STATE_PAUSED;
		notifyStatus();
	}
	public void resume(){
		synthesizer.resumeSpeaking();
		state = STATE_PLAYING;
		notifyStatus();
	}
	public boolean isActive(){
		return state != STATE_STOPPED;
	}
	/** 设置参数 **/
	public void setSpeed(int pSpeed){
		// The engine takes parameters as strings. The value is not written back to prefs.
		synthesizer.setParameter("speed", ""+pSpeed);
	}
	public String getLocalSpeakers(){
		return synthesizer.getParameter("local_speakers");
	}
	public void setVoiceName(String name){
		synthesizer.setParameter("voice_name", name);
	}
	
	/** 销毁 **/
	public void shutdown(){
		state = STATE_STOPPED;
		synthesizer.stopSpeaking();
		synthesizer.destroy();
	}
	
	/** 定时器工具方法 **/
	public void startTimer(int totalSeconds){
		remainingSeconds = totalSeconds;
		// Any running countdown is cancelled first, so only one Timer ticks at a time.
		if(timer != null){
			timer.cancel();
		}
		timer = new Timer();
		
		TimerTask tt = new TimerTask(){

			@Override
			public void run() {
				remainingSeconds --;
				// This runs on the Timer's thread. At zero, stopTimer is posted to the UI thread,
				// which cancels the timer and calls onStopped. For example, startTimer(3) fires
				// onStopped after about three ticks.
				if(remainingSeconds<=0){
					activity.runOnUiThread(new Runnable(){

						@Override
						public void run() {
							stopTimer();
						}
						
					});
				}
			}
			
		};
		timer.schedule(tt, 1000L, 1000L);
	}
	public void stopTimer(){
		remainingSeconds = 0;
		if(timer != null){
			timer.cancel();
			timer = null;
			callback.onStopped();
		}
	}
	
	/** 获取段落索引 **/
	public int getCurrentIndex(){
		// The result is clamped so it reads 0 both before and after the first speakNext.
		return Math.max(0, segmentIndex-1);
	}
	
	/** 应用朗读设置参数 **/
	private void applyParameters(){
		//设置合成
		synthesizer.setParameter("engine_type", "cloud");
		//设置发音人
		synthesizer.setParameter("voice_name", getVoiceSetting());
		//设置语速
		synthesizer.setParameter("speed", String.valueOf(getSpeedSetting()));
	}
	
	public int getSpeedSetting(){
		// Speed defaults to 50 and the voice to "xiaoyan" when prefs hold no value.
		return prefs.getInt("SETTING_TYPE_VOICE_READ_SPEED", 50);
	}
	public String getVoiceSetting(){
		return prefs.getString("SETTING_TYPE_VOICE_READER", "xiaoyan");
	}
	/** 分割文章内容 **/
	public boolean splitAndLoad(String contents, String defaultCharsetName){
		this.charsetName = defaultCharsetName;
		boolean res = false;
		if(!TextUtils.isEmpty(contents)){
			// Line breaks become " ," so the comma ends a segment there. For example, "a\r\nb"
			// splits into "a ," and "b".
			contents = contents.replaceAll("\r\n", " ,");
			ArrayList<String> parts = new ArrayList<String>();
			int start = 0, cur=0, len = contents.length();
			while(cur<len){
				String curStr = contents.substring(cur,cur+1);
				cur++;
				// Each listed punctuation mark closes a segment and stays at its end. For example,
				// "Hi. Go" gives "Hi." and " Go".
				if(curStr.matches("[\u3002\uff0c\uff1a\uff1b\uff1f.,:;?]")){
					parts.add(contents.substring(start, cur));
					start = cur;
				}
			}
			// Trailing text with no closing mark becomes the final segment.
			if(start<cur){
				parts.add(contents.substring(start,contents.length()));
			}
			// When the contents are empty, res stays false and the previous segments and index are
			// kept.
			if(parts.size()>0){
				segments = new String[parts.size()];
				parts.toArray(segments);
				segmentIndex = 0;
				res = true;
			}
		}
		return res;
	}
	
	/**
	 * 计算每一段文字开始的字节位置
	 */
	private int calcOffset(int position){
		int offset = 0;
		if(segments != null && segments.length>0){
			for(int i=0; i< segments.length && i<position; i++){
				offset += measureBytes(segments[i]);
			}
		}
		return offset;
	}
	
	/**
	 * 根据字符集，计算文字长度 -- 字节单位
	 */
	private int measureBytes(String content){
		if(content != null){
			int len = content.length();
			if(TextUtils.isEmpty(charsetName)){
				return len;
			}
			int byteLen = 0;
			for(int i=0; i<content.length(); i++){
				String st = content.substring(i,i+1);
				int len2 = 1;
				try {
					// Each character's encoded length is added, and an unsupported charset counts
					// that character as 1. For example, "你a" in UTF-8 measures 4.
					len2 = st.getBytes(charsetName).length;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				byteLen += len2;
			}
			return byteLen;
		}else{
			return 0;
		}
	}
	
	/** 销毁 **/
	public void destroy(){
		if(timer != null){
			timer.cancel();
			timer = null;
		}
		// stop() sends onCompleted(null) to the callback before the engine is destroyed.
		stop();
		synthesizer.destroy();
		// The static instance is cleared only if no newer player has replaced it.
		if(instance == this){
			instance = null;
		}
	}
}
