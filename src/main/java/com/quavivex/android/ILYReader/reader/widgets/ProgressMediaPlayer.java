/*
 * A MediaPlayer subclass that tracks its own playback position by adding 300 ms on each Timer tick
 * instead of asking the native player. start and seekTo launch a periodic TimerTask that advances
 * the position and posts this Runnable to a main-thread Handler, whose run then calls
 * onProgressTick. pause, stop, completion and error cancel the task. Pause saves the position and
 * seek sets a start point, so the next startProgressTimer resumes from one of them. The class
 * registers itself as the base listener, so listeners supplied by callers are stored and called
 * after the internal reset.
 */
package com.quavivex.android.ILYReader.reader.widgets;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.util.Timer;
import java.util.TimerTask;

public class ProgressMediaPlayer extends MediaPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, Runnable {

    public static final byte STATE_IDLE = 0;

    public static final byte STATE_STOPPED = 1;

    public static final byte STATE_ERROR = 2;

    public static final byte STATE_COMPLETED = 3;

    public static final byte STATE_PAUSED = 4;

    private static final int PROGRESS_INTERVAL_MS = 300;

    private TimerTask progressTask;

    private Timer timer;

    private int position;

    /**
     * A value of -1 means no saved pause position, so startProgressTimer falls back to
     * seekPosition.
     */
    private int pausedPosition;

    private int seekPosition;

    private OnCompletionListener completionListener;

    private OnErrorListener errorListener;

    private boolean running;

    /**
     * Holds the time the timer last started and is cleared to 0 by the first tick. A nonzero value
     * at pause means no tick has yet counted the time since start.
     */
    private long resumeTime;

    private Handler handler;

    public ProgressMediaPlayer() {
        super();
        timer = new Timer();
        position = 0;
        pausedPosition = -1;
        seekPosition = 0;
        running = false;
        resumeTime = 0;
        // Because the base player reports to this object, the overrides below only store the
        // caller's listener, and the state reset always runs before forwarding.
        super.setOnErrorListener(this);
        super.setOnCompletionListener(this);
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int getCurrentPosition() {
        // Returns the tick-counted estimate, which advances only in 300 ms steps.
        return position;
    }

    @Override
    public void start() throws IllegalStateException {
        super.start();

        startProgressTimer();
    }

    @Override
    public void stop() throws IllegalStateException {
        super.stop();

        resetState();
        onStateChanged(STATE_STOPPED);
    }

    @Override
    public void release() {
        stopProgressTimer();
        timer.cancel();
        super.release();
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
        onStateChanged(STATE_ERROR);

        // With no external listener this returns false, which under the MediaPlayer contract also
        // leads to onCompletion.
        return (errorListener != null) ? errorListener.onError(mp, what, extra) : false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        resetState();

        if (completionListener != null) {
            completionListener.onCompletion(mp);
        }
        onStateChanged(STATE_COMPLETED);
    }

    @Override
    public void seekTo(int msec) throws IllegalStateException {
        super.seekTo(msec);
        // Read before resetState clears running, so a seek while playing restarts ticking from
        // msec, while a seek while paused does not.
        boolean wasRunning = running;
        resetState();

        seekPosition = msec;
        if (wasRunning) {
            startProgressTimer();
        }
    }

    @Override
    public void pause() throws IllegalStateException {
        super.pause();

        pausedPosition = position;

        // 停止定时器
        stopProgressTimer();

        // 修正暂停时的响应时间差
        if (resumeTime != 0) {
            long delayTime = System.currentTimeMillis() - resumeTime;
            // Clamps the elapsed time to the range 0 to 300 ms. For example, pausing 120 ms after
            // a start at 5000 gives a pausedPosition of 5120.
            delayTime = (delayTime > PROGRESS_INTERVAL_MS) ? PROGRESS_INTERVAL_MS : delayTime;
            delayTime = (delayTime < 0) ? 0 : delayTime;
            pausedPosition += delayTime;
        }

        onStateChanged(STATE_PAUSED);
    }

    private void startProgressTimer() {
        // 确定起始位置
        if (pausedPosition >= 0) {
            position = pausedPosition;
        } else {
            position = seekPosition;
        }
        pausedPosition = -1;

        if (progressTask != null) {
            // 如果已经启动定时器，停止并取消定时器
            progressTask.cancel();
        }
        running = true;
        resumeTime = System.currentTimeMillis();
        // 启动定时器
        progressTask = new TimerTask() {
            @Override
            public void run() {
                // 正在运行状态
                if (running && equals(progressTask)) {
                    resumeTime = 0;
                    position += PROGRESS_INTERVAL_MS;
                    handler.post(ProgressMediaPlayer.this);
                }
            }
        };

        // The first tick comes one interval after start, so the position reaches start plus 300 at
        // about 300 ms.
        timer.schedule(progressTask, PROGRESS_INTERVAL_MS, PROGRESS_INTERVAL_MS);
    }

    private void stopProgressTimer() {
        running = false;
        if (progressTask != null) {
            // 如果已经启动定时器，停止并取消定时器
            progressTask.cancel();
            progressTask = null;
        }
    }

    private void resetState() {
        // 停止定时器
        stopProgressTimer();

        // 重置状态
        seekPosition = 0;
        pausedPosition = -1;
        resumeTime = 0;
    }

    @Override
    public final void run() {
        // Checked again on the main thread, because a pause or stop may have come after the post.
        if (running) {
            onProgressTick(this);
        }
    }

    /**
     * 状态改变时调用
     *
     * @param state 新的状态
     */
    protected void onStateChanged(int state) {
    }

    /**
     * 定时调用，时间间隔为 PROGRESS_INTERVAL_MS
     *
     * @param mediaPlayer 媒体播放对象
     */
    protected void onProgressTick(ProgressMediaPlayer mediaPlayer) {
    }
}
