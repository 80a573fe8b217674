/*
 * Turns two cumulative stats snapshots into per-interval stats. Counters are subtracted (current
 * minus previous), while point-in-time values such as round-trip time, outgoing bitrate, jitter,
 * codec, frame size and quality limitation reason are copied from the current snapshot. getDiff
 * builds a fresh CallStats and fills its nested objects through the helpers: audio always, video
 * only when isVideo is true. Within each media kind the common local and remote counters are
 * filled first, then the kind-specific ones. Averages are derived only when their divisor is
 * positive, and neither input snapshot is written to.
 */
package com.brarotro.webrtc.sdk.impl.call.stats;

import com.brarotro.webrtc.sdk.api.call.stats.CallStats;
import com.brarotro.webrtc.sdk.api.call.stats.LocalMediaStats;
import com.brarotro.webrtc.sdk.api.call.stats.RemoteMediaStats;
import com.brarotro.webrtc.sdk.api.call.stats.audio.AudioMediaStats;
import com.brarotro.webrtc.sdk.api.call.stats.video.VideoLocalMediaStats;
import com.brarotro.webrtc.sdk.api.call.stats.video.VideoMediaStats;
import com.brarotro.webrtc.sdk.api.call.stats.video.VideoRemoteMediaStats;

/**
 * Holds only static helpers; the private constructor throws, so even a reflective call cannot
 * create an instance.
 */
public class MediaStatsDiffUtil {

    private MediaStatsDiffUtil() {
        throw new IllegalStateException("Cannot instantiate utility class");
    }

    /**
     * Both snapshots must be non-null and carry audio objects, plus video objects when isVideo is
     * true. Counters are not clamped, so a counter that is lower in current gives a negative
     * value. For example, bytesSent 10000 before and 25000 now gives 15000 for the interval.
     */
    public static CallStats getDiff(CallStats previousCallStats, CallStats currentCallStats, boolean isVideo) {

        CallStats diff = new CallStats(isVideo);

        long bytesSent = currentCallStats.getBytesSent() - previousCallStats.getBytesSent();
        long bytesReceived = currentCallStats.getBytesReceived() - previousCallStats.getBytesReceived();

        diff.setBytesSent(bytesSent);
        diff.setBytesReceived(bytesReceived);
        // Round-trip time and available bitrate are current readings rather than running totals,
        // so they are copied instead of subtracted.
        diff.setCurrentRoundTripTime(currentCallStats.getCurrentRoundTripTime());
        diff.setAvailableOutgoingBitrate(currentCallStats.getAvailableOutgoingBitrate());

        // Audio is diffed for every call, including video calls, because the audio remote stats
        // feed the network quality estimate.
        calculateAudioDiff(diff.getAudio(), previousCallStats.getAudio(), currentCallStats.getAudio());

        if (isVideo) {
            calculateVideoDiff(diff.getVideo(), previousCallStats.getVideo(), currentCallStats.getVideo());
        }

        return diff;
    }

    /**
     * Writes into the nested local and remote objects of diff in place; nothing is returned.
     */
    private static void calculateAudioDiff(AudioMediaStats diff, AudioMediaStats previous, AudioMediaStats current) {

        // First calculate common diffs
        calculateCommonLocalMediaDiff(diff.getLocal(), previous.getLocal(), current.getLocal());
        calculateCommonRemoteMediaDiff(diff.getRemote(), previous.getRemote(), current.getRemote());

        // Jitter is a current measurement, so the latest value is kept instead of a difference.
        diff.getRemote().setJitter(current.getRemote().getJitter());
        diff.setCodec(current.getCodec());

        // Diffs for audio-specific stats
        long concealedSamples = current.getRemote().getConcealedSamples() - previous.getRemote().getConcealedSamples();
        // Concealed samples and concealment events are running counters, so the interval value is
        // their difference.
        diff.getRemote().setConcealedSamples(concealedSamples);

        long concealmentEvents = current.getRemote().getConcealmentEvents() - previous.getRemote().getConcealmentEvents();
        diff.getRemote().setConcealmentEvents(concealmentEvents);
    }

    /**
     * The same diff.getLocal() and diff.getRemote() objects are passed to both the common and the
     * video-specific helper, so each helper fills its own fields on one object.
     */
    private static void calculateVideoDiff(VideoMediaStats diff, VideoMediaStats previous, VideoMediaStats current) {

        // First calculate common diffs
        calculateCommonLocalMediaDiff(diff.getLocal(), previous.getLocal(), current.getLocal());
        calculateVideoLocalMediaDiff(diff.getLocal(), previous.getLocal(), current.getLocal());
        diff.setCodec(current.getCodec());

        calculateCommonRemoteMediaDiff(diff.getRemote(), previous.getRemote(), current.getRemote());
        calculateVideoRemoteMediaDiff(diff.getRemote(), previous.getRemote(), current.getRemote());
    }

    /**
     * Fills only the send counters shared by audio and video; the video-specific send fields are
     * left to calculateVideoLocalMediaDiff.
     */
    private static void calculateCommonLocalMediaDiff(LocalMediaStats diff, LocalMediaStats previous, LocalMediaStats current) {

        long bytesSent = current.getBytesSent() - previous.getBytesSent();
        long packetsSent = current.getPacketsSent() - previous.getPacketsSent();
        long retransmittedPacketsSent = current.getRetransmittedPacketsSent() - previous.getRetransmittedPacketsSent();
        long retransmittedBytesSent = current.getRetransmittedBytesSent() - previous.getRetransmittedBytesSent();

        diff.setBytesSent(bytesSent);
        diff.setPacketsSent(packetsSent);
        diff.setRetransmittedPacketsSent(retransmittedPacketsSent);
        diff.setRetransmittedBytesSent(retransmittedBytesSent);
    }

    private static void calculateCommonRemoteMediaDiff(RemoteMediaStats diff, RemoteMediaStats previous, RemoteMediaStats current) {

        long packetsReceived = current.getPacketsReceived() - previous.getPacketsReceived();
        long bytesReceived = current.getBytesReceived() - previous.getBytesReceived();
        // Packets lost is an int counter, so this difference is computed in int arithmetic.
        int packetsLost = current.getPacketsLost() - previous.getPacketsLost();
        long jitterBufferDelay = current.getJitterBufferDelay() - previous.getJitterBufferDelay();
        long jitterBufferEmittedCount = current.getJitterBufferEmittedCount() - previous.getJitterBufferEmittedCount();

        diff.setPacketsReceived(packetsReceived);
        diff.setBytesReceived(bytesReceived);
        diff.setPacketsLost(packetsLost);
        diff.setJitterBufferDelay(jitterBufferDelay);
        diff.setJitterBufferEmittedCount(jitterBufferEmittedCount);
        // Dividing by a zero long count would throw ArithmeticException, so when no samples were
        // emitted in the interval the average is left unset. The division truncates: a delay of
        // 250 over 100 emitted samples gives 2.
        if (jitterBufferEmittedCount > 0) {
            long averageJitterBufferDelay = jitterBufferDelay / jitterBufferEmittedCount;
            diff.setAverageJitterBufferDelay(averageJitterBufferDelay);
        }
    }

    private static void calculateVideoLocalMediaDiff(VideoLocalMediaStats diff, VideoLocalMediaStats previous, VideoLocalMediaStats current) {

        // Frame, NACK, FIR, PLI and QP-sum values are running counters, so each one is diffed.
        long framesSent = current.getFramesSent() - previous.getFramesSent();
        long framesEncoded = current.getFramesEncoded() - previous.getFramesEncoded();
        long nackCount = current.getNackCount() - previous.getNackCount();
        long firCount = current.getFirCount() - previous.getFirCount();
        long pliCount = current.getPliCount() - previous.getPliCount();
        long qpSum = current.getQpSum() - previous.getQpSum();

        diff.setFramesSent(framesSent);
        diff.setFramesEncoded(framesEncoded);
        diff.setNackCount(nackCount);
        diff.setFirCount(firCount);
        diff.setPliCount(pliCount);
        diff.setQpSum(qpSum);

        // Frame size and quality limitation reason describe the present state, so they come from
        // current.
        diff.setFrameHeight(current.getFrameHeight());
        diff.setFrameWidth(current.getFrameWidth());
        diff.setQualityLimitationReason(current.getQualityLimitationReason());
        // Average QP is the QP sum over encoded frames in the interval, truncated. For example, a
        // qpSum of 3000 over 100 frames gives 30. With no frames encoded, the average is not set.
        if (framesEncoded > 0) {
            long averageQP = qpSum / framesEncoded;
            diff.setAverageQP(averageQP);
        }
    }

    /**
     * Mirrors the send-side helper for received video, and adds dropped frames and freeze
     * counters.
     */
    private static void calculateVideoRemoteMediaDiff(VideoRemoteMediaStats diff, VideoRemoteMediaStats previous, VideoRemoteMediaStats current) {

        long framesReceived = current.getFramesReceived() - previous.getFramesReceived();
        long framesDecoded = current.getFramesDecoded() - previous.getFramesDecoded();
        long framesDropped = current.getFramesDropped() - previous.getFramesDropped();
        long nackCount = current.getNackCount() - previous.getNackCount();
        long firCount = current.getFirCount() - previous.getFirCount();
        long pliCount = current.getPliCount() - previous.getPliCount();
        long qpSum = current.getQpSum() - previous.getQpSum();
        long freezeCount = current.getFreezeCount() - previous.getFreezeCount();
        long totalFreezesDuration = current.getTotalFreezesDuration() - previous.getTotalFreezesDuration();

        diff.setFramesReceived(framesReceived);
        diff.setFramesDecoded(framesDecoded);
        diff.setFramesDropped(framesDropped);
        diff.setNackCount(nackCount);
        diff.setFirCount(firCount);
        diff.setPliCount(pliCount);
        diff.setQpSum(qpSum);
        diff.setFrameHeight(current.getFrameHeight());
        diff.setFrameWidth(current.getFrameWidth());

        // On the receive side decoded frames are the divisor, so the average covers only frames
        // decoded in this interval.
        if (framesDecoded > 0) {
            long averageQP = qpSum / framesDecoded;
            diff.setAverageQP(averageQP);
        }

        // Freeze count and total freeze duration are cumulative, so both are reported as
        // per-interval differences.
        diff.setFreezeCount(freezeCount);
        diff.setTotalFreezesDuration(totalFreezesDuration);
    }
}
