// Stand-in for the WebRTC library (org.webrtc): a plain engine without media, for running the SDK on the JVM.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Takes the frames of a capturer, counts them and hands them to its tracks' sinks; there is no encoder. */
public class VideoSource {
    private final boolean isScreencast;
    volatile long frames;
    volatile int width;
    volatile int height;
    private volatile boolean disposed;
    final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();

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
                    for (VideoTrack track : tracks) {
                        track.deliver(frame);
                    }
                }
            }
        };
    }

    public void dispose() {
        disposed = true;
    }
}
