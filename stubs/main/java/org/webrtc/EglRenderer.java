// Stand-in for the WebRTC library (org.webrtc): a plain engine without media, for running the SDK on the JVM.
package org.webrtc;

import android.view.Surface;

/** Renders nothing. */
public class EglRenderer implements VideoSink {
    private final String name;

    public EglRenderer(String name) {
        this.name = name;
    }

    public void createEglSurface(Surface surface) {
    }
}
