// Stand-in for the WebRTC library (org.webrtc): a plain engine without media, for running the SDK on the JVM.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpParameters {
    public final List<Encoding> encodings;

    RtpParameters(List<Encoding> encodings) {
        this.encodings = encodings;
    }

    RtpParameters copy() {
        List<Encoding> copies = new ArrayList<>();
        for (Encoding encoding : encodings) {
            Encoding copy = new Encoding();
            copy.bitratePriority = encoding.bitratePriority;
            copy.networkPriority = encoding.networkPriority;
            copy.maxBitrateBps = encoding.maxBitrateBps;
            copy.minBitrateBps = encoding.minBitrateBps;
            copies.add(copy);
        }
        return new RtpParameters(copies);
    }

    /**
     * Unlike the library's class, an encoding here holds only priorities and bitrate limits, with
     * no fields such as active.
     */
    public static class Encoding {
        public double bitratePriority = 1.0;
        public int networkPriority = 1;
        public Integer maxBitrateBps;
        public Integer minBitrateBps;
    }
}
