// Stand-in for the WebRTC library (org.webrtc): a plain engine without media, for running the SDK on the JVM.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A channel of its PeerConnection's data-channel link (TCP, one UTF-8 line per message). The
 * locally created channel sends; lines from the far end arrive on the channel handed to
 * PeerConnection.Observer.onDataChannel.
 */
public class DataChannel {
    final String label;
    final int id;
    private final PeerConnection owner;
    private volatile State state;
    private volatile Observer observer;
    volatile String mid;
    final AtomicLong messagesSent = new AtomicLong();
    final AtomicLong bytesSent = new AtomicLong();
    final AtomicLong messagesReceived = new AtomicLong();
    final AtomicLong bytesReceived = new AtomicLong();

    DataChannel(PeerConnection owner, String label, int id, State state) {
        this.owner = owner;
        this.label = label;
        this.id = id;
        this.state = state;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public void unregisterObserver() {
        observer = null;
    }

    public State state() {
        return state;
    }

    public void close() {
        setState(State.CLOSED);
    }

    public boolean send(Buffer buffer) {
        ByteBuffer data = buffer.data.duplicate();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        // Unlike the library, the binary flag is ignored: every message goes out as one line over
        // the owner's link.
        if (state != State.OPEN || !owner.writeLine(bytes)) {
            return false;
        }
        messagesSent.incrementAndGet();
        bytesSent.addAndGet(bytes.length);
        return true;
    }

    void setState(State newState) {
        if (state != newState) {
            state = newState;
            Observer o = observer;
            if (o != null) {
                o.onStateChange();
            }
        }
    }

    void receive(byte[] bytes) {
        messagesReceived.incrementAndGet();
        bytesReceived.addAndGet(bytes.length);
        Observer o = observer;
        if (o != null) {
            // Received messages are always marked as text, unlike the library, which keeps the
            // sender's flag.
            o.onMessage(new Buffer(ByteBuffer.wrap(bytes), false));
        }
    }

    public static class Init {
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    /**
     * There is no CLOSING state, unlike the library, so close goes straight to CLOSED.
     */
    public enum State { CONNECTING, OPEN, CLOSED }
}
