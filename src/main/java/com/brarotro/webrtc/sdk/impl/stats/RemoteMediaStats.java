/*
 * Abstract mutable holder for one incoming stream's counters, used both for cumulative snapshots
 * and for the per-interval deltas that MediaStatsDiffUtil writes into new instances. Subclasses
 * answer video(), which decides how the stream is cast and diffed. Only the id is fixed at
 * construction, and every other field starts at its default until a setter fills it. toString
 * lists every field, including the fixed category.
 */
package com.brarotro.webrtc.sdk.impl.stats;

public abstract class RemoteMediaStats {
    /**
     * Always "remote". It is not a constructor argument and only shows in getCategory and
     * toString.
     */
    private final String category = "remote";
    /**
     * The one final identity field; MediaStatsDiffUtil keys its diff results by it.
     */
    private final String id;
    private String trackId;
    private String codec;
    private long packetsReceived;
    private long bytesReceived;
    /**
     * An int, unlike the long packet and byte counters, and it is passed as an int to
     * NetworkQualityStatistics.forRTCStats.
     */
    private int packetsLost;
    /**
     * Total buffering delay as a double, which the diff step turns into a per-sample average in
     * milliseconds.
     */
    private double jitterBufferDelay;
    private long jitterBufferEmittedCount;
    /**
     * Stays 0 unless set. MediaStatsDiffUtil sets it only when the interval emitted at least one
     * sample.
     */
    private long averageJitterBufferDelay;

    public RemoteMediaStats(String id) {
        this.id = id;
    }

    /**
     * Decides whether MediaStatsDiffUtil casts the stream to its video or its audio subtype.
     */
    public abstract boolean video();

    public long getPacketsReceived() {
        return packetsReceived;
    }

    public void setPacketsReceived(long packetsReceived) {
        this.packetsReceived = packetsReceived;
    }

    public long getBytesReceived() {
        return bytesReceived;
    }

    public void setBytesReceived(long bytesReceived) {
        this.bytesReceived = bytesReceived;
    }

    public int getPacketsLost() {
        return packetsLost;
    }

    public void setPacketsLost(int packetsLost) {
        this.packetsLost = packetsLost;
    }

    public double getJitterBufferDelay() {
        return jitterBufferDelay;
    }

    public void setJitterBufferDelay(double jitterBufferDelay) {
        this.jitterBufferDelay = jitterBufferDelay;
    }

    public long getJitterBufferEmittedCount() {
        return jitterBufferEmittedCount;
    }

    public void setJitterBufferEmittedCount(long jitterBufferEmittedCount) {
        this.jitterBufferEmittedCount = jitterBufferEmittedCount;
    }

    public long getAverageJitterBufferDelay() {
        return averageJitterBufferDelay;
    }

    public void setAverageJitterBufferDelay(long averageJitterBufferDelay) {
        this.averageJitterBufferDelay = averageJitterBufferDelay;
    }

    public String getTrackId() {
        return trackId;
    }

    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    public String getCodec() {
        return codec;
    }

    public void setCodec(String codec) {
        this.codec = codec;
    }

    public String getCategory() {
        return category;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return "RemoteMediaStats{" +
                "category='" + category + '\'' +
                ", id='" + id + '\'' +
                ", trackId='" + trackId + '\'' +
                ", codec='" + codec + '\'' +
                ", packetsReceived=" + packetsReceived +
                ", bytesReceived=" + bytesReceived +
                ", packetsLost=" + packetsLost +
                ", jitterBufferDelay=" + jitterBufferDelay +
                ", jitterBufferEmittedCount=" + jitterBufferEmittedCount +
                ", averageJitterBufferDelay=" + averageJitterBufferDelay +
                '}';
    }
}
