/*
 * Holds one snapshot of audio transport statistics as a plain mutable bean: each field has its own
 * getter and setter, with no checks, limits or derived values. Numeric counters read as zero and
 * the codec as null until their setters run, so a zero can mean either no traffic or not yet
 * filled in.
 */
package com.brarotro.webrtc.sdk.api.model.stats;

public class AudioStats {
    private long bytesSent;
    private long packetsSent;
    private long retransmittedBytesSent;
    private long retransmittedPacketsSent;
    private long packetsReceived;
    private long bytesReceived;
    /**
     * Declared as int while the sent and received counters are long, so callers holding long
     * values must narrow them before calling the setter.
     */
    private int packetsLost;
    private int jitter;
    private String codec;
    /**
     * Boxed, unlike the other numbers, so it can stay null when no round-trip value was set;
     * unboxing it to long while it is null throws NullPointerException.
     */
    private Long roundTripTime;

    public Long getRoundTripTime() {
        return roundTripTime;
    }

    public void setRoundTripTime(Long roundTripTime) {
        this.roundTripTime = roundTripTime;
    }

    public String getCodec() {
        return codec;
    }

    public void setCodec(String codec) {
        this.codec = codec;
    }

    public long getBytesSent() {
        return bytesSent;
    }

    public void setBytesSent(long bytesSent) {
        this.bytesSent = bytesSent;
    }

    public long getPacketsSent() {
        return packetsSent;
    }

    public void setPacketsSent(long packetsSent) {
        this.packetsSent = packetsSent;
    }

    public long getRetransmittedBytesSent() {
        return retransmittedBytesSent;
    }

    public void setRetransmittedBytesSent(long retransmittedBytesSent) {
        this.retransmittedBytesSent = retransmittedBytesSent;
    }

    public long getRetransmittedPacketsSent() {
        return retransmittedPacketsSent;
    }

    public void setRetransmittedPacketsSent(long retransmittedPacketsSent) {
        this.retransmittedPacketsSent = retransmittedPacketsSent;
    }

    public long getBytesReceived() {
        return bytesReceived;
    }

    public void setBytesReceived(long bytesReceived) {
        this.bytesReceived = bytesReceived;
    }

    public int getJitter() {
        return jitter;
    }

    public void setJitter(int jitter) {
        this.jitter = jitter;
    }

    public int getPacketsLost() {
        return packetsLost;
    }

    public void setPacketsLost(int packetsLost) {
        this.packetsLost = packetsLost;
    }

    public long getPacketsReceived() {
        return packetsReceived;
    }

    public void setPacketsReceived(long packetsReceived) {
        this.packetsReceived = packetsReceived;
    }
}
