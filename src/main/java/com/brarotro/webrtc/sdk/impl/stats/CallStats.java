package com.brarotro.webrtc.sdk.impl.stats;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents call statistics for local and remote sides.
 */
public class CallStats {

    /**
     * Plain snapshot holder. Every setter stores its argument as given.
     */
    private long bytesSent;
    private long bytesReceived;
    private Long currentRoundTripTime; // current round trip time (ms), null when not reported
    private long availableOutgoingBitrate; // available outgoing bitrate estimated by the WebRTC controller(bit/s)
    private double mos; // call mos score
    /**
     * Fixed at construction and has no setter.
     */
    private boolean isVideo;
    /**
     * Defaults to the wall-clock time at construction, in epoch milliseconds. setTimestamp
     * overwrites it.
     */
    private long timestamp = System.currentTimeMillis();


    public CallStats(boolean isVideo) {
        this.isVideo = isVideo;
    }

    /**
     * Sum of bytes sent for audio and video
     *
     * @return sum of bytes sent
     */
    public long getBytesSent() {
        return bytesSent;
    }

    public void setBytesSent(long bytesSent) {
        this.bytesSent = bytesSent;
    }

    /**
     * Sum of bytes received for audio and video
     *
     * @return sum of bytes received
     */
    public long getBytesReceived() {
        return bytesReceived;
    }

    public void setBytesReceived(long bytesReceived) {
        this.bytesReceived = bytesReceived;
    }

    /**
     * Current round trip time in milliseconds
     *
     * @return current round trip time in milliseconds
     */
    public Long getCurrentRoundTripTime() {
        return currentRoundTripTime;
    }

    public void setCurrentRoundTripTime(Long currentRoundTripTime) {
        this.currentRoundTripTime = currentRoundTripTime;
    }

    /**
     * The available outgoing bitrate estimated by the WebRTC controller (including both audio and video)
     *
     * @return available outgoing bitrate in bit/s
     */
    public long getAvailableOutgoingBitrate() {
        return availableOutgoingBitrate;
    }

    public void setAvailableOutgoingBitrate(long availableOutgoingBitrate) {
        this.availableOutgoingBitrate = availableOutgoingBitrate;
    }

    public double getMos() {
        return mos;
    }

    public void setMos(double mos) {
        this.mos = mos;
    }

    /**
     * Epoch time when the statistics were created
     *
     * @return timestamp creation time for statistics
     */
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * @return stats in form of map
     * @see #toMap()
     */
    @Override
    public String toString() {
        return toMap().toString();
    }


    /**
     * Transforms statistics to {@link Map}.
     *
     * @return {@link Map<String, Object>} view of CallStats, where {@code String} is the name of statistics and
     * {@code Object} the value for particular statistics.
     */
    public Map<String, Object> toMap() {
        // HashMap gives no key order, so toString output may list entries in any order.
        Map<String, Object> callStatsMap = new HashMap<>();
        callStatsMap.put("bytesSent", bytesSent);
        callStatsMap.put("bytesReceived", bytesReceived);
        callStatsMap.put("currentRoundTripTime", currentRoundTripTime);
        callStatsMap.put("availableOutgoingBitrate", availableOutgoingBitrate);
        callStatsMap.put("mos", mos);
        callStatsMap.put("timestamp", timestamp);

        return callStatsMap;
    }

}
