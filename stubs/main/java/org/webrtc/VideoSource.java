// Stand-in for the WebRTC library (org.webrtc): a plain engine without media, for running the SDK on the JVM.
package org.webrtc;

/** Takes the frames of a capturer and counts them; there is no encoder to hand them to. */
public class VideoSource {
    private final boolean isScreencast;
    volatile long frames;
    volatile int width;
    volatile int height;
    private volatile boolean disposed;

    VideoSource(boolean isScreencast) {
        this.isScreencast = isScreencast;
    }

    public CapturerObserver getCapturerObserver() {
        return new CapturerObserver() {
            @Override
            public void onCapturerStarted(boolean success) {
            }

            @Override
            public void onCapturerStopped() {
            }

            @Override
            public void onFrameCaptured(VideoFrame frame) {
                if (!disposed) {
                    width = frame.buffer.getWidth();
                    height = frame.buffer.getHeight();
                    frames++;
                }
            }
        };
    }

    public void dispose() {
        disposed = true;
    }
}
