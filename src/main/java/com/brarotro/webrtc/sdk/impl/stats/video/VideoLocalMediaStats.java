package com.brarotro.webrtc.sdk.impl.stats.video;

import com.brarotro.webrtc.sdk.impl.stats.LocalMediaStats;

/**
 * Adds video-only send counters to the inherited per-stream ones. All numbers start at zero.
 */
public class VideoLocalMediaStats extends LocalMediaStats {
    /**
     * Zero until a first sent frame has been reported.
     */
    private long frameWidth;
    private long frameHeight;
    private long framesSent;
    private long framesEncoded;
    private long keyFramesEncoded;
    /**
     * Although kept on the sending side, the NACK, FIR and PLI counts measure feedback that came
     * back from the remote receiver.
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
     * Stored separately, not derived from qpSum. For example, an average of 30 corresponds to a
     * qpSum of 900 over 30 frames, so a caller setting one must keep the other in step.
     */
    private long averageQP; // average quality parameter value
    /**
     * No default, so this is null until set, unlike the codec fields, which start as "unknown".
     */
    private String qualityLimitationReason;

    public VideoLocalMediaStats(String id) {
        super(id);
    }

    @Override
    public boolean video() {
        return true;
    }

    /**
     * Returns Width of the last local frame sent.
     *
     * @return Width of the last local frame sent
     */
    public long getFrameWidth() {
        return frameWidth;
    }

    public void setFrameWidth(long frameWidth) {
        this.frameWidth = frameWidth;
    }

    /**
     * Returns height of the last local frame sent.
     *
     * @return height of the last local frame sent
     */
    public long getFrameHeight() {
        return frameHeight;
    }

    public void setFrameHeight(long frameHeight) {
        this.frameHeight = frameHeight;
    }

    /**
     * Returns total number of frames sent
     *
     * @return total number of frames sent
     */
    public long getFramesSent() {
        return framesSent;
    }

    public void setFramesSent(long framesSent) {
        this.framesSent = framesSent;
    }

    /**
     * Returns total number of frames attempted to be sent
     *
     * @return total number of frames attempted to be sent
     */
    public long getFramesEncoded() {
        return framesEncoded;
    }

    public void setFramesEncoded(long framesEncoded) {
        this.framesEncoded = framesEncoded;
    }

    public long getKeyFramesEncoded() {
        return keyFramesEncoded;
    }

    public void setKeyFramesEncoded(long keyFramesEncoded) {
        this.keyFramesEncoded = keyFramesEncoded;
    }

    /**
     * Returns Negative Acknowledgement (NACK) packets sent by the remote
     *
     * @return number of NACK(negative acknowledgement) packets receiver from the remote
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
     * Returns Average Quantization Parameter for all frames sent.
     *
     * @return Average Quantization Parameter for all frames sent
     */
    public long getAverageQP() {
        return averageQP;
    }

    public void setAverageQP(long averageQP) {
        this.averageQP = averageQP;
    }

    /**
     * Quality limitation reason.
     * Values:
     * <ul>
     * <li>none</li>
     * <li>other</li>
     * <li>cpu</li>
     * <li>bandwidth</li>
     * </ul>
     *
     * @return reason why video quality was limited
     */
    public String getQualityLimitationReason() {
        return qualityLimitationReason;
    }

    public void setQualityLimitationReason(String qualityLimitationReason) {
        this.qualityLimitationReason = qualityLimitationReason;
    }

    @Override
    public String toString() {
        return "VideoLocalMediaStats{" +
                "frameWidth=" + frameWidth +
                ", frameHeight=" + frameHeight +
                ", framesSent=" + framesSent +
                ", framesEncoded=" + framesEncoded +
                ", keyFramesEncoded=" + keyFramesEncoded +
                ", nackCount=" + nackCount +
                ", firCount=" + firCount +
                ", pliCount=" + pliCount +
                ", qpSum=" + qpSum +
                ", averageQP=" + averageQP +
                ", qualityLimitationReason='" + qualityLimitationReason + '\'' +
                '}';
    }
}
