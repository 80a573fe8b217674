// Stand-in for the WebRTC library (org.webrtc): a plain engine without media, for running the SDK on the JVM.
package org.webrtc;

import java.util.concurrent.atomic.AtomicInteger;

public class GlUtil {
    private static final AtomicInteger TEXTURES = new AtomicInteger();

    /** Hands out a new texture name without touching GL. */
    public static int generateTexture(int target) {
        return TEXTURES.incrementAndGet();
    }
}
