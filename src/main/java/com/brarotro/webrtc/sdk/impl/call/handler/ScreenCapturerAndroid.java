/*
 * Both capture entry points store the requested size before delegating and hold the same lock, so
 * the getters return the size last requested.
 */
package com.brarotro.webrtc.sdk.impl.call.handler;

import android.content.Intent;
import android.media.projection.MediaProjection;

/**
 * WebRTC's screen capturer that remembers the size it was last asked to capture.
 */
public class ScreenCapturerAndroid extends org.webrtc.ScreenCapturerAndroid {
    /**
     * Zero until startCapture or changeCaptureFormat is first called; the value is set even if the
     * parent call then fails.
     */
    private int width;
    private int height;

    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
        super(mediaProjectionPermissionResultData, mediaProjectionCallback);
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        super.startCapture(width, height, framerate);
    }

    @Override
    public synchronized void changeCaptureFormat(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        super.changeCaptureFormat(width, height, framerate);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
