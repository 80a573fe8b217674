package com.brarotro.webrtc.sdk.api.call.stats;

/**
 * Class representing remote media used during a call.
 */
public class RemoteMediaStats {
    /**
     * Cumulative counters for one incoming stream. All start at zero until a setter fills them.
     */
    private long packetsReceived;
    private long bytesReceived;
    /**
     * Signed int, because RTP loss accounting can drive this below zero when duplicate packets
     * arrive.
     */
    private int packetsLost;
    private long jitterBufferDelay;
    private long jitterBufferEmittedCount;
    /**
     * Stored independently rather than computed from jitterBufferDelay and
     * jitterBufferEmittedCount, so a caller must set it in step with them. For example, a delay
     * total of 12 over 4 emitted samples gives 3. With a count of zero, long division would throw,
     * so that case needs its own value.
     */
    private long averageJitterBufferDelay;

    /**
     * Returns total number of RTP packets received
     *
     * @return total number of RTP packets received for this SSRC
     */
    public long getPacketsReceived() {
        return packetsReceived;
    }

    public void setPacketsReceived(long packetsReceived) {
        this.packetsReceived = packetsReceived;
    }

    /**
     * Return total number of bytes received for this SSRC
     *
     * @return total number of bytes received for this SSRC
     */
    public long getBytesReceived() {
        return bytesReceived;
    }

    public void setBytesReceived(long bytesReceived) {
        this.bytesReceived = bytesReceived;
    }

    /**
     * Returns total number of RTP packets lost for this SSRC
     *
     * @return total number of RTP packets lost for this SSRC
     */
    public int getPacketsLost() {
        return packetsLost;
    }

    public void setPacketsLost(int packetsLost) {
        this.packetsLost = packetsLost;
    }

    /**
     * Returns total measured time in seconds which the media took from entering the
     * jitter buffer to being played out
     *
     * @return total measured time in seconds which the media took from entering the
     * jitter buffer to being played out
     */
    public long getJitterBufferDelay() {
        return jitterBufferDelay;
    }

    public void setJitterBufferDelay(long jitterBufferDelay) {
        this.jitterBufferDelay = jitterBufferDelay;
    }

    /**
     * Returns total number of samples that have come out of jitter buffer
     * {@link #getJitterBufferDelay()} divided by {@link #getJitterBufferEmittedCount()} calculates average
     * jitter buffer delay
     *
     * @return total number of samples which have come out of jitter buffer
     */
    public long getJitterBufferEmittedCount() {
        return jitterBufferEmittedCount;
    }

    public void setJitterBufferEmittedCount(long jitterBufferEmittedCount) {
        this.jitterBufferEmittedCount = jitterBufferEmittedCount;
    }

    /**
     * Returns average jitter buffer delay
     *
     * @return average jitter buffer delay
     */
    public long getAverageJitterBufferDelay() {
        return averageJitterBufferDelay;
    }

    public void setAverageJitterBufferDelay(long averageJitterBufferDelay) {
        this.averageJitterBufferDelay = averageJitterBufferDelay;
    }

    @Override
    public String toString() {
        return "RemoteMediaStats{" +
                "packetsReceived=" + packetsReceived +
                ", bytesReceived=" + bytesReceived +
                ", packetsLost=" + packetsLost +
                ", jitterBufferDelay=" + jitterBufferDelay +
                ", jitterBufferEmittedCount=" + jitterBufferEmittedCount +
                ", averageJitterBufferDelay=" + averageJitterBufferDelay +
                '}';
    }
}
