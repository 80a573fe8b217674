package com.brarotro.webrtc.sdk.impl.stats;

/**
 * Local media statistics (audio or video). video() tells MediaStatsDiffUtil which concrete
 * subclass to cast to.
 */
public abstract class LocalMediaStats {
    /**
     * Always "local"; there is no setter.
     */
    private final String category = "local";
    private final String id;
    private String codec;
    /**
     * Cumulative counters for one outgoing stream. All start at zero until a setter fills them.
     */
    private long packetsSent;
    private long bytesSent;
    /**
     * Nothing here ties the retransmission totals to packetsSent or bytesSent. Each is stored
     * exactly as given, with no check that it is smaller.
     */
    private long retransmittedPacketsSent;
    private long retransmittedBytesSent;

    public LocalMediaStats(String id) {
        this.id = id;
    }

    public abstract boolean video();

    public String getId() {
        return id;
    }

    public String getCodec() {
        return codec;
    }

    public void setCodec(String codec) {
        this.codec = codec;
    }

    /**
     * Returns total number of RTP packets sent
     *
     * @return total number of RTP packets sent
     */
    public long getPacketsSent() {
        return packetsSent;
    }

    public void setPacketsSent(long packetsSent) {
        this.packetsSent = packetsSent;
    }

    /**
     * Returns total number of bytes sent for this SSRC
     *
     * @return total number of bytes sent for this SSRC
     */
    public long getBytesSent() {
        return bytesSent;
    }

    public void setBytesSent(long bytesSent) {
        this.bytesSent = bytesSent;
    }

    /**
     * Returns total number of RTP packets retransmitted for this SSRC
     *
     * @return total number of RTP packets retransmitted for this SSRC
     */
    public long getRetransmittedPacketsSent() {
        return retransmittedPacketsSent;
    }

    public void setRetransmittedPacketsSent(long retransmittedPacketsSent) {
        this.retransmittedPacketsSent = retransmittedPacketsSent;
    }

    /**
     * Returns total number of bytes retransmitted for this SSRC
     *
     * @return total number of bytes retransmitted for this SSRC
     */
    public long getRetransmittedBytesSent() {
        return retransmittedBytesSent;
    }

    public void setRetransmittedBytesSent(long retransmittedBytesSent) {
        this.retransmittedBytesSent = retransmittedBytesSent;
    }

    @Override
    public String toString() {
        return "LocalMediaStats{" +
                "id='" + id + '\'' +
                ", codec='" + codec + '\'' +
                ", packetsSent=" + packetsSent +
                ", bytesSent=" + bytesSent +
                ", retransmittedPacketsSent=" + retransmittedPacketsSent +
                ", retransmittedBytesSent=" + retransmittedBytesSent +
                '}';
    }
}
