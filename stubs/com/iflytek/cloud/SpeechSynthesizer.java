// Stand-in for the iFlytek MSC text-to-speech engine: no sound; each text "plays" for 100 ms per character on the main thread, reporting begin, progress and completion.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class SpeechSynthesizer {
    static final long MS_PER_CHAR = 100;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, String> params = new HashMap<>();
    private Runnable pending;
    private SynthesizerListener listener;
    private String text;
    private boolean paused;

    public static SpeechSynthesizer createSynthesizer(Context context, final InitListener listener) {
        SpeechSynthesizer s = new SpeechSynthesizer();
        if (listener != null) {
            s.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Init always reports success with code 0 here, while the real engine can
                    // report a nonzero error code.
                    listener.onInit(0);
                }
            });
        }
        return s;
    }

    public boolean setParameter(String key, String value) {
        params.put(key, value);
        return true;
    }

    public String getParameter(String key) {
        return params.get(key);
    }

    public boolean isSpeaking() {
        return listener != null && !paused;
    }

    public int startSpeaking(String text, SynthesizerListener listener) {
        stopSpeaking();
        this.text = text;
        this.listener = listener;
        listener.onSpeakBegin();
        schedule();
        return 0;
    }

    private void schedule() {
        final SynthesizerListener l = listener;
        pending = new Runnable() {
            @Override
            public void run() {
                if (l != listener) {
                    return;
                }
                listener = null;
                pending = null;
                // Progress is reported only once, at 100, just before completion, while the real
                // engine plays audio and reports progress repeatedly as it goes.
                l.onSpeakProgress(100, 0, text.length());
                l.onCompleted(null);
            }
        };
        handler.postDelayed(pending, MS_PER_CHAR * text.length());
    }

    public void stopSpeaking() {
        if (pending != null) {
            handler.removeCallbacks(pending);
        }
        pending = null;
        listener = null;
        paused = false;
    }

    public void pauseSpeaking() {
        if (listener != null && !paused) {
            paused = true;
            handler.removeCallbacks(pending);
            listener.onSpeakPaused();
        }
    }

    public void resumeSpeaking() {
        if (listener != null && paused) {
            paused = false;
            listener.onSpeakResumed();
            // Resuming waits the full length of the text again, 100 ms per character, so a paused
            // text restarts its timing rather than finishing the remainder, as the real engine
            // does.
            schedule();
        }
    }

    public boolean destroy() {
        stopSpeaking();
        return true;
    }
}
