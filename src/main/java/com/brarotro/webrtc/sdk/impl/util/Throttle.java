package com.brarotro.webrtc.sdk.impl.util;

/**
 * Runs the action at most once per period: a call within the period after the last run is
 * dropped. The action runs on the calling thread.
 */
public class Throttle {

    private final long periodNanos;
    private final Runnable action;
    private boolean ran;
    private long lastRun;

    private Throttle(long periodMillis, Runnable action) {
        this.periodNanos = periodMillis * 1_000_000L;
        this.action = action;
    }

    public static Throttle create(int periodMillis, Runnable action) {
        return new Throttle(periodMillis, action);
    }

    public void run() {
        synchronized (this) {
            long now = System.nanoTime();
            if (ran && now - lastRun < periodNanos) {
                return;
            }
            ran = true;
            lastRun = now;
        }
        action.run();
    }
}
