/*
 * Contract through which media spans register themselves, look up playback state, duration and
 * poster images by url or id, and fetch the shared play, pause and other icons.
 */
package com.quavivex.lereader.core.text.style;

import android.graphics.drawable.Drawable;

/**
 * 音视频样式的播放状态和图标来源。状态0为空闲，5为加载中（视频）或播放完（语音）。
 */
public interface VoiceDrawableProvider {
    void register(VideoSpan span);

    void addListener(VoiceCapable span);

    int getState(String url);

    int getStatus(String voiceId);

    long getDuration(String id);

    ImageHolder getPoster(String url);

    boolean isAvailable(String voiceId);

    Drawable getPlayDrawable();

    Drawable getPauseDrawable();

    Drawable getIcon1();

    Drawable getIcon2();

    Drawable getIcon3();
}
