// Stand-in for the WebRTC library (org.webrtc): a plain engine without media, for running the SDK on the JVM.
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
