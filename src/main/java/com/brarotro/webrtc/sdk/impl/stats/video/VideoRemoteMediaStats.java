package com.brarotro.webrtc.sdk.impl.stats.video;

import com.brarotro.webrtc.sdk.impl.stats.RemoteMediaStats;

/**
 * Adds video-only receive counters to the inherited per-stream ones. All numbers start at zero.
 */
public class VideoRemoteMediaStats extends RemoteMediaStats {
    /**
     * Zero until a first frame from the remote has been reported.
     */
    private long frameWidth;
    private long frameHeight;
    /**
     * Nothing here relates framesReceived, framesDecoded and framesDropped. Each is stored exactly
     * as given.
     */
    private long framesReceived;
    private long framesDecoded;
    private long keyFramesDecoded;
    private long framesDropped;
    /**
     * These counters share their names with the sending side but are a separate set kept for the
     * incoming stream.
     */
    private long nackCount; // number of nack packets sent by remote
    private long firCount; // number of fir packets sent by remote
    private long pliCount;
    /**
     * transient keeps qpSum out of Java serialization and of serializers that honor the modifier,
     * yet toString still prints it.
     */
    private transient long qpSum;
    /**
     * Stored separately from qpSum and framesDecoded. For example, a qpSum of 1200 over 40 decoded
     * frames gives an average of 30. Callers must keep the values in step and guard against a zero
     * frame count before dividing.
     */
    private long averageQP; // average quality parameter value
    /**
     * freezeCount and totalFreezesDuration go together. Dividing the duration by the count gives
     * the mean freeze length, so 3 freezes totalling 1500 give 500 in the same unit. With no
     * freezes, both stay zero.
     */
    private long freezeCount;
    private long totalFreezesDuration;

    public VideoRemoteMediaStats(String id) {
        super(id);
    }

    @Override
    public boolean video() {
        return true;
    }

    /**
     * Returns Width of the last frame received from the remote.
     *
     * @return Width of the last frame received from the remote
     */
    public long getFrameWidth() {
        return frameWidth;
    }

    public void setFrameWidth(long frameWidth) {
        this.frameWidth = frameWidth;
    }

    /**
     * Returns height of the last frame received from the media source.
     *
     * @return height of the last frame received from the media source
     */
    public long getFrameHeight() {
        return frameHeight;
    }

    public void setFrameHeight(long frameHeight) {
        this.frameHeight = frameHeight;
    }

    /**
     * Returns total number of frames received
     *
     * @return total number of frames received
     */
    public long getFramesReceived() {
        return framesReceived;
    }

    public void setFramesReceived(long framesReceived) {
        this.framesReceived = framesReceived;
    }

    /**
     * Returns total number of frames successfully decoded for this SSRC
     *
     * @return total number of frames successfully decoded for this SSRC
     */
    public long getFramesDecoded() {
        return framesDecoded;
    }

    public void setFramesDecoded(long framesDecoded) {
        this.framesDecoded = framesDecoded;
    }

    public long getKeyFramesDecoded() {
        return keyFramesDecoded;
    }

    public void setKeyFramesDecoded(long keyFramesDecoded) {
        this.keyFramesDecoded = keyFramesDecoded;
    }

    /**
     * Returns total number of frames dropped prior to decode or dropped because the frame missed its display deadline
     * for this SSRC
     *
     * @return total number of frames dropped prior to decode or dropped because the frame missed its display deadline
     * for this SSRC
     */
    public long getFramesDropped() {
        return framesDropped;
    }

    public void setFramesDropped(long framesDropped) {
        this.framesDropped = framesDropped;
    }

    /**
     * Returns Negative Acknowledgement (NACK) packets receiver by the local decoder
     *
     * @return number of NACK(negative acknowledgement) packets receiver form the remote
     */
    public long getNackCount() {
        return nackCount;
    }

    public void setNackCount(long nackCount) {
        this.nackCount = nackCount;
    }

    /**
     * Returns total number of Full Intra Request (FIR) packets received by the local decoder.
     *
     * @return total number of Full Intra Request (FIR) packets receiver by the local decoder.
     */
    public long getFirCount() {
        return firCount;
    }

    public void setFirCount(long firCount) {
        this.firCount = firCount;
    }

    /**
     * Returns total number of Packet Loss Indication (PLI) packets received by the local decoder.
     *
     * @return total number of Packet Loss Indication (PLI) packets received by the local decoder.
     */
    public long getPliCount() {
        return pliCount;
    }

    public void setPliCount(long pliCount) {
        this.pliCount = pliCount;
    }

    /**
     * Returns Sum of the frames' Quantization Parameter.
     *
     * @return Sum of the frames' Quantization Parameter
     */
    public long getQpSum() {
        return qpSum;
    }

    public void setQpSum(long qpSum) {
        this.qpSum = qpSum;
    }

    /**
     * Returns Average Quantization Parameter for all decoded frames
     *
     * @return Average Quantization Parameter for all decoded frames
     */
    public long getAverageQP() {
        return averageQP;
    }

    public void setAverageQP(long averageQP) {
        this.averageQP = averageQP;
    }

    /**
     * Returns number of streaming video freezes. Freeze is a pause of playback performed by player exclusively for
     * rebuffering in case when player does not have enough data.
     *
     * @return number of streaming video freezes.
     */
    public long getFreezeCount() {
        return freezeCount;
    }

    public void setFreezeCount(long freezeCount) {
        this.freezeCount = freezeCount;
    }

    /**
     * Returns total duration of all streaming video freezes.
     *
     * @return total duration of all streaming video freezes
     * @see #getFreezeCount()
     */
    public long getTotalFreezesDuration() {
        return totalFreezesDuration;
    }

    public void setTotalFreezesDuration(long totalFreezesDuration) {
        this.totalFreezesDuration = totalFreezesDuration;
    }

    @Override
    public String toString() {
        // Lists only the video-specific fields. The inherited packet, byte and jitter counters are
        // read through their getters.
        return "VideoRemoteMediaStats{" +
                "frameWidth=" + frameWidth +
                ", frameHeight=" + frameHeight +
                ", framesReceived=" + framesReceived +
                ", framesDecoded=" + framesDecoded +
                ", keyFramesDecoded=" + keyFramesDecoded +
                ", framesDropped=" + framesDropped +
                ", nackCount=" + nackCount +
                ", firCount=" + firCount +
                ", pliCount=" + pliCount +
                ", qpSum=" + qpSum +
                ", averageQP=" + averageQP +
                ", freezeCount=" + freezeCount +
                ", totalFreezesDuration=" + totalFreezesDuration +
                '}';
    }
}
