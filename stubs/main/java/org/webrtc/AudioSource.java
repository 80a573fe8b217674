// Stand-in for the WebRTC library (org.webrtc): a plain engine without media, for running the SDK on the JVM.
package org.webrtc;

public class AudioSource {
    AudioSource(MediaConstraints constraints) {
    }

    /** There is no microphone source to release. */
    public void dispose() {
    }
}
