/*
 * Turns two cumulative statistics snapshots into the change between them, per call and per media
 * stream. diff is the entry point: with no earlier snapshot it hands back the current one
 * unchanged, otherwise it builds a fresh ExtractedStats from call-level deltas plus per-stream
 * maps built by calculateLocalDiff and calculateRemoteDiff. Those two pick audio or video helpers
 * from each stream's video() flag, and the helpers share two common helpers for fields that every
 * send or receive stream has. Counters are subtracted. Point-in-time values such as frame size,
 * codec, jitter and round-trip time are copied from the current snapshot. Averages are derived
 * from the deltas, never from the totals.
 */
package com.brarotro.webrtc.sdk.impl.stats;

import com.brarotro.webrtc.sdk.impl.stats.audio.AudioLocalMediaStats;
import com.brarotro.webrtc.sdk.impl.stats.audio.AudioRemoteMediaStats;
import com.brarotro.webrtc.sdk.impl.stats.video.VideoLocalMediaStats;
import com.brarotro.webrtc.sdk.impl.stats.video.VideoRemoteMediaStats;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static methods; the private constructor throws so that even reflective instantiation
 * fails.
 */
public class MediaStatsDiffUtil {

    private MediaStatsDiffUtil() {
        throw new IllegalStateException("Cannot instantiate utility class");
    }

    /**
     * currentCallStats and its getCallStats() must be non-null whenever previousCallStats is
     * non-null. On the first sample the caller therefore gets absolute totals rather than deltas.
     * isVideo is used only to construct the new CallStats. Example: bytesSent of 50,000 then
     * 80,000 gives a delta of 30,000.
     */
    public static ExtractedStats diff(ExtractedStats previousCallStats, ExtractedStats currentCallStats, boolean isVideo) {
        if (previousCallStats != null) {
            CallStats diffCallStats = new CallStats(isVideo);
            Map<String, LocalMediaStats> diffLocalStats = new HashMap<>();
            Map<String, RemoteMediaStats> diffRemoteStats = new HashMap<>();

            diffCallStats.setBytesSent(currentCallStats.getCallStats().getBytesSent() - previousCallStats.getCallStats().getBytesSent());
            diffCallStats.setBytesReceived(currentCallStats.getCallStats().getBytesReceived() - previousCallStats.getCallStats().getBytesReceived());
            // Round-trip time and available bitrate describe the moment of sampling, so they are
            // taken from the current snapshot instead of being subtracted.
            diffCallStats.setCurrentRoundTripTime(currentCallStats.getCallStats().getCurrentRoundTripTime());
            diffCallStats.setAvailableOutgoingBitrate(currentCallStats.getCallStats().getAvailableOutgoingBitrate());

            // The diff maps are filled in place, and each new entry is keyed by the stream's
            // getId() rather than by the source map's key.
            calculateLocalDiff(diffLocalStats, previousCallStats.getExtractedLocalStatsMap(), currentCallStats.getExtractedLocalStatsMap());
            calculateRemoteDiff(diffRemoteStats, previousCallStats.getExtractedRemoteStatsMap(), currentCallStats.getExtractedRemoteStatsMap());


            // The constructor arguments here are in the order call stats, remote map, local map.
            return new ExtractedStats(diffCallStats, diffRemoteStats, diffLocalStats);
        } else {
            return currentCallStats;
        }
    }

    /**
     * Only streams in the current map are visited, so a stream that has disappeared since the
     * previous sample produces no entry. Each previous value is cast to the same subtype as the
     * current one, so a key must hold the same kind of stream in both snapshots or the cast throws
     * ClassCastException.
     */
    private static void calculateLocalDiff(Map<String, LocalMediaStats> diffLocalStats, Map<String, LocalMediaStats> previousLocalStats, Map<String, LocalMediaStats> currentLocalStats) {
        for (Map.Entry<String, LocalMediaStats> entry : currentLocalStats.entrySet()) {
            String key = entry.getKey();
            LocalMediaStats currentStats = entry.getValue();
            LocalMediaStats previousStats = previousLocalStats.get(key);

            // A stream seen for the first time has no baseline to subtract, so it is left out of
            // this interval's map and only appears from the next sample on.
            if (previousStats == null) {
                continue;
            }

            if (currentStats.video()) {
                VideoLocalMediaStats diffStats = new VideoLocalMediaStats(currentStats.getId());
                calculateLocalVideoDiff(diffStats, (VideoLocalMediaStats)currentStats, (VideoLocalMediaStats)previousStats);
                diffLocalStats.put(currentStats.getId(), diffStats);
            } else {
                AudioLocalMediaStats diffStats = new AudioLocalMediaStats(currentStats.getId());
                calculateLocalAudioDiff(diffStats, (AudioLocalMediaStats)currentStats, (AudioLocalMediaStats)previousStats);
                diffLocalStats.put(currentStats.getId(), diffStats);
            }
        }
    }

    /**
     * Mirrors calculateLocalDiff for receive streams, with the same skipping of new streams and
     * the same rule that previous and current entries under one key must share a subtype.
     */
    private static void calculateRemoteDiff(Map<String, RemoteMediaStats> diffRemoteStats, Map<String, RemoteMediaStats> previousRemoteStats, Map<String, RemoteMediaStats> currentRemoteStats) {
        for (Map.Entry<String, RemoteMediaStats> entry : currentRemoteStats.entrySet()) {
            String key = entry.getKey();
            RemoteMediaStats currentStats = entry.getValue();
            RemoteMediaStats previousStats = previousRemoteStats.get(key);

            if (previousStats == null) {
                continue;
            }

            if (currentStats.video()) {
                VideoRemoteMediaStats diffStats = new VideoRemoteMediaStats(currentStats.getId());
                calculateRemoteVideoDiff(diffStats, (VideoRemoteMediaStats)currentStats, (VideoRemoteMediaStats)previousStats);
                diffRemoteStats.put(currentStats.getId(), diffStats);
            } else {
                AudioRemoteMediaStats diffStats = new AudioRemoteMediaStats(currentStats.getId());
                calculateRemoteAudioDiff(diffStats, (AudioRemoteMediaStats)currentStats, (AudioRemoteMediaStats)previousStats);
                diffRemoteStats.put(currentStats.getId(), diffStats);
            }
        }
    }

    /**
     * Local audio has no fields beyond the common send counters.
     */
    private static void calculateLocalAudioDiff(AudioLocalMediaStats diffAudioMediaStats, AudioLocalMediaStats currentAudioMediaStats, AudioLocalMediaStats previousAudioMediaStats) {
        calculateCommonLocalMediaDiff(diffAudioMediaStats, currentAudioMediaStats, previousAudioMediaStats);
    }

    /**
     * Jitter and codec are copied as current values, while the concealment counters are
     * subtracted.
     */
    private static void calculateRemoteAudioDiff(AudioRemoteMediaStats diffAudioMediaStats, AudioRemoteMediaStats currentAudioMediaStats, AudioRemoteMediaStats previousAudioMediaStats) {
        calculateCommonRemoteMediaDiff(diffAudioMediaStats, currentAudioMediaStats, previousAudioMediaStats);

        diffAudioMediaStats.setJitter(currentAudioMediaStats.getJitter());
        diffAudioMediaStats.setConcealedSamples(currentAudioMediaStats.getConcealedSamples() - previousAudioMediaStats.getConcealedSamples());
        diffAudioMediaStats.setConcealmentEvents(currentAudioMediaStats.getConcealmentEvents() - previousAudioMediaStats.getConcealmentEvents());
        diffAudioMediaStats.setCodec(currentAudioMediaStats.getCodec());

    }

    /**
     * The common step sets the byte and packet counters and the video step sets the frame fields,
     * so the two calls write disjoint fields.
     */
    private static void calculateLocalVideoDiff(VideoLocalMediaStats diffVideoMediaStats, VideoLocalMediaStats currentVideoMediaStats, VideoLocalMediaStats previousVideoMediaStats) {
        calculateCommonLocalMediaDiff(diffVideoMediaStats, currentVideoMediaStats, previousVideoMediaStats);
        calculateCommonVideoLocalMediaDiff(diffVideoMediaStats, currentVideoMediaStats, previousVideoMediaStats);

    }

    /**
     * The codec is set here because the shared video receive helper does not set it.
     */
    private static void calculateRemoteVideoDiff(VideoRemoteMediaStats diffVideoMediaStats, VideoRemoteMediaStats currentVideoMediaStats, VideoRemoteMediaStats previousVideoMediaStats) {
        calculateCommonRemoteMediaDiff(diffVideoMediaStats, currentVideoMediaStats, previousVideoMediaStats);
        calculateCommonVideoRemoteMediaDiff(diffVideoMediaStats, currentVideoMediaStats, previousVideoMediaStats);
        diffVideoMediaStats.setCodec(currentVideoMediaStats.getCodec());
    }

    /**
     * Nothing is clamped, so a current counter lower than the previous one yields a negative
     * delta. Example: packetsSent of 1,000 then 1,250 gives 250.
     */
    private static void calculateCommonLocalMediaDiff(LocalMediaStats diffLocalMediaStats, LocalMediaStats currentLocalMediaStats, LocalMediaStats previousLocalMediaStats) {
        diffLocalMediaStats.setBytesSent(currentLocalMediaStats.getBytesSent() - previousLocalMediaStats.getBytesSent());
        diffLocalMediaStats.setPacketsSent(currentLocalMediaStats.getPacketsSent() - previousLocalMediaStats.getPacketsSent());
        diffLocalMediaStats.setRetransmittedPacketsSent(currentLocalMediaStats.getRetransmittedPacketsSent() - previousLocalMediaStats.getRetransmittedPacketsSent());
        diffLocalMediaStats.setRetransmittedBytesSent(currentLocalMediaStats.getRetransmittedBytesSent() - previousLocalMediaStats.getRetransmittedBytesSent());
    }

    /**
     * Example: jitter buffer delay rising by 0.6 s over 40 emitted samples gives an average of 15,
     * in milliseconds, truncated by the cast to long.
     */
    private static void calculateCommonRemoteMediaDiff(RemoteMediaStats diffRemoteMediaStats, RemoteMediaStats currentRemoteMediaStats, RemoteMediaStats previousRemoteMediaStats) {
        // averageJitterBufferDelay on the new diff object stays at its default of 0 unless the
        // emitted-count delta is positive.
        diffRemoteMediaStats.setBytesReceived(currentRemoteMediaStats.getBytesReceived() - previousRemoteMediaStats.getBytesReceived());
        diffRemoteMediaStats.setPacketsReceived(currentRemoteMediaStats.getPacketsReceived() - previousRemoteMediaStats.getPacketsReceived());
        diffRemoteMediaStats.setPacketsLost(currentRemoteMediaStats.getPacketsLost() - previousRemoteMediaStats.getPacketsLost());
        // The delay is a double, so the subtraction keeps fractional seconds until the scaled
        // average is cast.
        diffRemoteMediaStats.setJitterBufferDelay(currentRemoteMediaStats.getJitterBufferDelay() - previousRemoteMediaStats.getJitterBufferDelay());
        diffRemoteMediaStats.setJitterBufferEmittedCount(currentRemoteMediaStats.getJitterBufferEmittedCount() - previousRemoteMediaStats.getJitterBufferEmittedCount());

        // Guards the division: in an interval where no samples left the jitter buffer, no average
        // is computed.
        if (diffRemoteMediaStats.getJitterBufferEmittedCount() > 0) {
            diffRemoteMediaStats.setAverageJitterBufferDelay((long)(diffRemoteMediaStats.getJitterBufferDelay() * 1000 / diffRemoteMediaStats.getJitterBufferEmittedCount()));
        }
    }

    /**
     * Frame size and the quality limitation reason are current values; every other field here is a
     * counter delta.
     */
    private static void calculateCommonVideoLocalMediaDiff(VideoLocalMediaStats diffVideoLocalMediaStats, VideoLocalMediaStats currentVideoLocalMediaStats, VideoLocalMediaStats previousVideoLocalMediaStats) {
        diffVideoLocalMediaStats.setFrameHeight(currentVideoLocalMediaStats.getFrameHeight());
        diffVideoLocalMediaStats.setFrameWidth(currentVideoLocalMediaStats.getFrameWidth());
        diffVideoLocalMediaStats.setFramesSent(currentVideoLocalMediaStats.getFramesSent() - previousVideoLocalMediaStats.getFramesSent());
        diffVideoLocalMediaStats.setFramesEncoded(currentVideoLocalMediaStats.getFramesEncoded() - previousVideoLocalMediaStats.getFramesEncoded());
        diffVideoLocalMediaStats.setKeyFramesEncoded(currentVideoLocalMediaStats.getKeyFramesEncoded() - previousVideoLocalMediaStats.getKeyFramesEncoded());
        diffVideoLocalMediaStats.setNackCount(currentVideoLocalMediaStats.getNackCount() - previousVideoLocalMediaStats.getNackCount());
        diffVideoLocalMediaStats.setFirCount(currentVideoLocalMediaStats.getFirCount() - previousVideoLocalMediaStats.getFirCount());
        diffVideoLocalMediaStats.setPliCount(currentVideoLocalMediaStats.getPliCount() - previousVideoLocalMediaStats.getPliCount());
        diffVideoLocalMediaStats.setQpSum(currentVideoLocalMediaStats.getQpSum() - previousVideoLocalMediaStats.getQpSum());
        diffVideoLocalMediaStats.setQualityLimitationReason(currentVideoLocalMediaStats.getQualityLimitationReason());

        // Average QP is the QP sum gained in this interval divided by the frames encoded in it.
        // Example: qpSum rising by 1,200 over 40 encoded frames gives 30. The guard skips
        // intervals with no encoded frames, which would otherwise divide by zero.
        if (diffVideoLocalMediaStats.getFramesEncoded() > 0) {
            diffVideoLocalMediaStats.setAverageQP(diffVideoLocalMediaStats.getQpSum() / diffVideoLocalMediaStats.getFramesEncoded());
        }
    }

    /**
     * Same pattern as the local video helper, but it also tracks dropped frames and has no quality
     * limitation reason.
     */
    private static void calculateCommonVideoRemoteMediaDiff(VideoRemoteMediaStats diffVideoRemoteMediaStats, VideoRemoteMediaStats currentVideoRemoteMediaStats, VideoRemoteMediaStats previousVideoRemoteMediaStats) {
        diffVideoRemoteMediaStats.setFrameHeight(currentVideoRemoteMediaStats.getFrameHeight());
        diffVideoRemoteMediaStats.setFrameWidth(currentVideoRemoteMediaStats.getFrameWidth());
        diffVideoRemoteMediaStats.setFramesReceived(currentVideoRemoteMediaStats.getFramesReceived() - previousVideoRemoteMediaStats.getFramesReceived());
        diffVideoRemoteMediaStats.setFramesDecoded(currentVideoRemoteMediaStats.getFramesDecoded() - previousVideoRemoteMediaStats.getFramesDecoded());
        diffVideoRemoteMediaStats.setKeyFramesDecoded(currentVideoRemoteMediaStats.getKeyFramesDecoded() - previousVideoRemoteMediaStats.getKeyFramesDecoded());
        diffVideoRemoteMediaStats.setFramesDropped(currentVideoRemoteMediaStats.getFramesDropped() - previousVideoRemoteMediaStats.getFramesDropped());
        diffVideoRemoteMediaStats.setNackCount(currentVideoRemoteMediaStats.getNackCount() - previousVideoRemoteMediaStats.getNackCount());
        diffVideoRemoteMediaStats.setFirCount(currentVideoRemoteMediaStats.getFirCount() - previousVideoRemoteMediaStats.getFirCount());
        diffVideoRemoteMediaStats.setPliCount(currentVideoRemoteMediaStats.getPliCount() - previousVideoRemoteMediaStats.getPliCount());
        diffVideoRemoteMediaStats.setQpSum(currentVideoRemoteMediaStats.getQpSum() - previousVideoRemoteMediaStats.getQpSum());

        // Divides by frames decoded, not received, so frames that arrived but were never decoded
        // do not lower the average.
        if (diffVideoRemoteMediaStats.getFramesDecoded() > 0) {
            diffVideoRemoteMediaStats.setAverageQP(diffVideoRemoteMediaStats.getQpSum() / diffVideoRemoteMediaStats.getFramesDecoded());
        }
    }
}
