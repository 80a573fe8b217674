// Stand-in for the WebRTC library (org.webrtc): a plain engine without media, for running the SDK on the JVM.
package org.webrtc;

import android.content.Context;

/** Two cameras, a front and a back one, each filming one colour. */
public class Camera1Enumerator implements CameraEnumerator {
    /**
     * A fixed pair of names, unlike the library, which lists the device's real cameras.
     */
    private static final String[] NAMES = {"Camera 0, Facing front, Orientation 270", "Camera 1, Facing back, Orientation 90"};

    public Camera1Enumerator(boolean captureToTexture) {
    }

    @Override
    public String[] getDeviceNames() {
        return NAMES.clone();
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return deviceName.contains("Facing front");
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        // The events handler is ignored here, and the capturer sends solid-colour frames rather
        // than camera images.
        return isFrontFacing(deviceName) ? new Camera1Capturer(new FramePump(82, 90, 240)) : new Camera1Capturer(new FramePump(145, 54, 34));
    }

    private static final class Camera1Capturer implements CameraVideoCapturer {
        private final FramePump pump;

        Camera1Capturer(FramePump pump) {
            this.pump = pump;
        }

        @Override
        public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
            pump.initialize(capturerObserver);
        }

        @Override
        public void startCapture(int width, int height, int framerate) {
            pump.start(width, height, framerate);
        }

        @Override
        public void stopCapture() throws InterruptedException {
            pump.stop();
        }

        @Override
        public void dispose() {
            try {
                pump.stop();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
