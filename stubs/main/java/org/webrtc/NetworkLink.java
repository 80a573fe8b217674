// Stand-in for the WebRTC library (org.webrtc): a plain engine without media, for running the SDK on the JVM.
package org.webrtc;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The network the engine stands for: a clean loopback link unless the system property
 * brarotro.stub.network names another, as "rtt=450,jitter=40,loss=8" (round-trip time and jitter
 * in ms, packet loss in percent). It is read again at each getStats, so a test may change it
 * during a call.
 */
final class NetworkLink {
    static final String PROPERTY = "brarotro.stub.network";

    final double rttSeconds;
    final double jitterSeconds;
    final double loss;

    private NetworkLink(double rttMs, double jitterMs, double lossPercent) {
        rttSeconds = rttMs / 1000;
        jitterSeconds = jitterMs / 1000;
        loss = lossPercent / 100;
    }

    static NetworkLink current() {
        double[] figures = {1, 0, 0};
        String spec = System.getProperty(PROPERTY, "");
        for (String part : spec.split(",")) {
            String[] kv = part.trim().split("=");
            int i = kv[0].equals("rtt") ? 0 : kv[0].equals("jitter") ? 1 : kv[0].equals("loss") ? 2 : -1;
            if (i >= 0 && kv.length == 2) {
                figures[i] = Double.parseDouble(kv[1].trim());
            }
        }
        return new NetworkLink(figures[0], figures[1], figures[2]);
    }

    /** Of the packets sent on this link, those lost. */
    int lostOfSent(long sent) {
        return (int) Math.round(sent * loss);
    }

    /** Beside the packets that arrived over this link, those lost. */
    int lostBeside(long received) {
        return loss >= 1 ? 0 : (int) Math.round(received * loss / (1 - loss));
    }

    /** Packets and bytes of one RTP stream, as the engine counts them. */
    static final class Counter {
        final AtomicLong packets = new AtomicLong();
        final AtomicLong bytes = new AtomicLong();

        void count(int size) {
            packets.incrementAndGet();
            bytes.addAndGet(size);
        }
    }
}
