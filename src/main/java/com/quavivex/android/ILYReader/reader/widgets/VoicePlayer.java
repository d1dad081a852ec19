/*
 * isVoiceEnabled compares this object with the static instance, so it is true only for the player
 * that getInstance currently returns.
 */
package com.quavivex.android.ILYReader.reader.widgets;

/**
 * 书中语音片段的播放器；没有在播放的语音时 getInstance 为 null
 */
public class VoicePlayer {

    private static VoicePlayer instance;

    public static VoicePlayer getInstance() {
        return instance;
    }

    public boolean isVoiceEnabled() {
        return instance == this;
    }
}
