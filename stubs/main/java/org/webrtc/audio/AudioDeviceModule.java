// Stand-in for the WebRTC library (org.webrtc.audio): a plain engine without media, for running the SDK on the JVM.
package org.webrtc.audio;

public interface AudioDeviceModule {
    void release();
}
