// Stand-in for the WebRTC library (org.webrtc): a plain engine without media, for running the SDK on the JVM.
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

/** Captures a plain screen of one colour. */
public class ScreenCapturerAndroid implements VideoCapturer {
    private final FramePump pump = new FramePump(235, 128, 128);

    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
    }

    @Override
    public synchronized void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
        pump.initialize(capturerObserver);
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        pump.start(width, height, framerate);
    }

    @Override
    public synchronized void stopCapture() {
        try {
            pump.stop();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public synchronized void changeCaptureFormat(int width, int height, int framerate) {
        pump.changeFormat(width, height, framerate);
    }

    @Override
    public synchronized void dispose() {
        stopCapture();
    }
}
