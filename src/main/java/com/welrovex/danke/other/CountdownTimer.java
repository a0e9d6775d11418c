/*
 * A single Runnable posted on a main-looper Handler drives the countdown. start sets endTime from
 * remaining and posts it, each run reports the time left and posts itself again, and pause, cancel
 * and setDuration remove it. Time comes from elapsedRealtime, so changes to the wall clock don't
 * affect it. Listener callbacks arrive on the main thread.
 */
package com.welrovex.danke.other;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A countdown that can be paused and resumed. While it runs, the listener gets the time left
 * once a second, then onFinish when it reaches zero.
 */
public class CountdownTimer {

    public interface TimerListener {
        void onProgress(long millisUntilFinished);

        void onFinish();
    }

    private static final long INTERVAL = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private TimerListener listener;
    private long duration;
    private long remaining;
    private long endTime;
    private boolean running;
    private boolean paused;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The time left is recomputed from endTime on every run, so late ticks don't add up.
            long left = endTime - SystemClock.elapsedRealtime();
            if (left <= 0) {
                running = false;
                remaining = 0;
                if (listener != null) {
                    listener.onFinish();
                }
                return;
            }
            remaining = left;
            if (listener != null) {
                listener.onProgress(left);
            }
            // The delay is cut to what is left, so the last tick lands on the end time: with
            // 2500ms left it waits 1000, then 1000 again, then 500.
            handler.postDelayed(this, Math.min(INTERVAL, left));
        }
    };

    /** Sets the length of the next countdown; a running or paused one is dropped. */
    public void setDuration(long duration) {
        // cancel also clears paused, so the next start begins from the new duration.
        cancel();
        this.duration = duration;
        this.remaining = duration;
    }

    public void setListener(TimerListener listener) {
        this.listener = listener;
    }

    /** Starts the countdown, or resumes it where it was paused. */
    public void start() {
        handler.removeCallbacks(tick);
        // Only a paused countdown keeps remaining; otherwise start restarts from the full
        // duration.
        if (!paused) {
            remaining = duration;
        }
        paused = false;
        running = true;
        endTime = SystemClock.elapsedRealtime() + remaining;
        // Posting at once gives an onProgress with the full time immediately.
        handler.post(tick);
    }

    public void pause() {
        // Pausing when not running does nothing, so a paused countdown keeps its saved time.
        if (!running) {
            return;
        }
        handler.removeCallbacks(tick);
        // Example: a 10000ms countdown paused 3500ms in keeps 6500, and the next start sets
        // endTime 6500ms ahead.
        remaining = Math.max(0, endTime - SystemClock.elapsedRealtime());
        running = false;
        paused = true;
    }

    public void cancel() {
        handler.removeCallbacks(tick);
        running = false;
        paused = false;
        remaining = 0;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isPaused() {
        return paused;
    }

    /** The time left, or 0 when no countdown is running or paused. */
    public long getRemainingTime() {
        if (running) {
            return Math.max(0, endTime - SystemClock.elapsedRealtime());
        }
        return paused ? remaining : 0;
    }
}
