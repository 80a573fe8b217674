package com.brarotro.webrtc.sdk.impl.util;

/**
 * Frame rates from VideoOptions are stored unchecked; capture uses them limited to 1..30 fps.
 */
public final class VideoOptionsUtil {

    private static final int MAX_FRAME_RATE = 30;

    private VideoOptionsUtil() {
    }

    public static int limitFrameRate(int frameRate) {
        return Math.max(1, Math.min(MAX_FRAME_RATE, frameRate));
    }
}
