/*
 * Counts ticks in windows of just over one second; fps reports the last closed window's count, or
 * -1 before any window closes.
 */
package com.brarotro.webrtc.sdk.videofilter.util;

public class FpsCounter {

    private long startTimeNs = System.nanoTime();
    private int frameCounter = 0;

    private int lastFps = -1;

    public void tick() {
        long currentTimeNs = System.nanoTime();
        if ((currentTimeNs - startTimeNs) > 1000000000L) {
            startTimeNs = currentTimeNs;
            lastFps = frameCounter;
            // Starts at 1 because this tick opens the new window.
            frameCounter = 1;
        } else {
            frameCounter = frameCounter + 1;
        }
    }

    public int fps() {
        return lastFps;
    }
}
