/*
 * Extends MediaPlayer with its own position estimate, advanced in 100 ms steps by a timer, and
 * calls onTick on the main thread while playing. start begins the tick loop; pause, seekTo, stop,
 * errors and completion cancel it and reset the bookkeeping. The player registers itself as the
 * underlying error and completion listener and forwards to the listeners stored by the overridden
 * setters. onStateChanged receives 1 on stop, 2 on error, 3 on completion and 4 on pause. Each
 * tick runs on the Timer thread, advances the estimate and posts this Runnable to the main looper,
 * whose run calls onTick only while still running.
 */
package com.quavivex.android.ILYReader.reader.widgets;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.util.Timer;
import java.util.TimerTask;

public class TimedMediaPlayer extends MediaPlayer implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, Runnable {

    protected void onTick(TimedMediaPlayer player) {
    }

    protected void onStateChanged(int event) {
    }

    /**
     * Interval of the position tick in milliseconds
     */
    private static final int TICK_MS = 100;

    /**
     * Timer used for the tick loop
     */
    private Timer timer = new Timer();

    /**
     * Task that is run every tick
     */
    private TimerTask tickTask;

    /**
     * Current playback position
     */
    private int position = 0;

    /**
     * Position when we're paused
     */
    private int pendingPosition = -1;

    /**
     * Position after seeking
     */
    private int seekPosition = 0;

    /**
     * Handler for posting ticks to the main thread
     */
    private Handler handler;

    /**
     * True while the timer is running
     */
    private boolean running = false;

    /**
     * Wall-clock time when the timer last started; the first tick clears it to 0, meaning there is
     * no partial tick to add on pause.
     */
    private long playStartTime = 0;

    private OnErrorListener errorListener;
    private OnCompletionListener completionListener;

    /**
     * The internal listeners are registered through super because the overridden setters only
     * store the caller's listener; this keeps the reset logic running whatever the caller sets.
     */
    public TimedMediaPlayer() {
        super.setOnErrorListener(this);
        super.setOnCompletionListener(this);
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Prefers the real position when it lies within 1000 ms of the estimate, otherwise returns the
     * estimate. Example: estimate 5000, real 5400 returns 5400; real 0 returns 5000. If the
     * underlying call throws, the estimate is returned.
     */
    @Override
    public int getCurrentPosition() {
        try {
            if (Math.abs(super.getCurrentPosition() - position) < 1000) {
                return super.getCurrentPosition();
            }
        } catch (Exception e) {
        }
        return position;
    }

    /**
     * Reports 0 instead of throwing when the player's state does not allow the query.
     */
    @Override
    public int getDuration() {
        try {
            return super.getDuration();
        } catch (IllegalStateException mne) {
            return 0;
        }
    }

    @Override
    public boolean isPlaying() {
        try {
            return super.isPlaying();
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void start() throws IllegalStateException {
        super.start();
        startTimer();
    }

    @Override
    public void stop() throws IllegalStateException {
        super.stop();
        resetState();
        onStateChanged(1);
    }

    @Override
    public void release() {
        super.release();
        cancelTimer();
        // Cancelling the Timer ends its thread; any later schedule on it would throw.
        timer.cancel();
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        resetState();
        onStateChanged(2);
        // Without a listener this returns false, which makes MediaPlayer go on to call the
        // completion callback.
        return errorListener != null ? errorListener.onError(mp, what, extra) : false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        resetState();
        onStateChanged(3);
        if (completionListener != null) {
            completionListener.onCompletion(mp);
        }
    }

    /**
     * resetState clears seekPosition, so the target is stored after it. If ticking was active, the
     * timer restarts from msec; otherwise the next start begins from msec, since pendingPosition
     * is -1.
     */
    @Override
    public void seekTo(int msec) throws IllegalStateException {
        boolean wasRunning = running;
        super.seekTo(msec);
        resetState();
        seekPosition = msec;
        if (wasRunning) {
            startTimer();
        }
    }

    /**
     * Saves the estimate plus the time since start when no tick has fired yet, clamped to 0–100
     * ms. Example: paused 40 ms after starting at 2000 gives pendingPosition 2040.
     */
    @Override
    public void pause() throws IllegalStateException {
        super.pause();
        pendingPosition = position;
        cancelTimer();
        if (0 != playStartTime) {
            long playTime = System.currentTimeMillis() - playStartTime;
            if (playTime > TICK_MS) {
                playTime = TICK_MS;
            }
            if (playTime < 0) {
                playTime = 0;
            }
            pendingPosition += playTime;
        }
        onStateChanged(4);
    }

    /**
     * Resumes from the paused position if there is one, else from seekPosition (the seek target,
     * or 0 after a reset). Any earlier task is replaced, and the first tick fires after 100 ms.
     */
    private void startTimer() {
        if (pendingPosition >= 0) {
            position = pendingPosition;
        } else {
            position = seekPosition;
        }
        pendingPosition = -1;
        if (tickTask != null) {
            tickTask.cancel();
        }
        running = true;
        playStartTime = System.currentTimeMillis();
        tickTask = new TimerTask() {
            @Override
            public void run() {
                TimerTask thisTask = this;
                // A cancelled task that still fires after being replaced fails this identity
                // check, so only the current task advances the position.
                if (running && thisTask.equals(tickTask)) {
                    playStartTime = 0;
                    position += TICK_MS;
                    handler.post(TimedMediaPlayer.this);
                }
            }
        };
        timer.schedule(tickTask, TICK_MS, TICK_MS);
    }

    private void cancelTimer() {
        running = false;
        if (tickTask != null) {
            tickTask.cancel();
            tickTask = null;
        }
    }

    private void resetState() {
        cancelTimer();
        seekPosition = 0;
        pendingPosition = -1;
        playStartTime = 0;
    }

    /**
     * Runs on the main looper through the handler; the running check drops ticks posted just
     * before a cancel.
     */
    @Override
    public final void run() {
        if (running) {
            onTick(TimedMediaPlayer.this);
        }
    }
}
