/*
 * Fills a CallStats object from one WebRTC stats report. extract makes a first pass that sends
 * each entry, by its type, to the inbound, outbound or track extractors, while remembering the
 * inbound audio and video codec ids and the transport's selected candidate pair id. A second pass
 * finds the codec entries by id, and a final search finds the candidate pair entry, which supplies
 * transport byte totals, bitrate and round-trip time. The class keeps no state: every value is
 * written through CallStats setters, and optional members that are absent leave the matching
 * CallStats value unchanged.
 */
package com.brarotro.webrtc.sdk.impl.call.stats;

import com.brarotro.webrtc.sdk.api.call.stats.CallStats;
import com.brarotro.webrtc.sdk.api.call.stats.LocalMediaStats;
import com.brarotro.webrtc.sdk.api.call.stats.RemoteMediaStats;
import com.brarotro.webrtc.sdk.api.call.stats.audio.AudioRemoteMediaStats;
import com.brarotro.webrtc.sdk.api.call.stats.video.VideoLocalMediaStats;
import com.brarotro.webrtc.sdk.api.call.stats.video.VideoRemoteMediaStats;
import com.brarotro.webrtc.sdk.logging.Logger;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

import org.webrtc.RTCStats;

public class MediaStatsAdapter {

    private static final Logger LOGGER = Logger.getLogger(MediaStatsAdapter.class.getName());

    /**
     * Throws even when reached by reflection, so the class is only ever used through its static
     * methods.
     */
    private MediaStatsAdapter() {
        throw new IllegalStateException("Cannot instantiate MediaStatsAdapter class");
    }

    /**
     * Handles parsing MediaStats from provided stats report.
     */
    public static void extract(final CallStats callStats, final Collection<RTCStats> stats) {
        // These ids point at other entries in the same report, which may appear before or after
        // the referring entry; they are resolved only after the whole report has been seen.
        String selectedCandidatePairId = null;
        String selectedAudioCodecId = null;
        String selectedVideoCodecId = null;

        for (final RTCStats rtcStats : stats) {
            // Null for entries without a "kind" member; the extractors test "audio".equals(kind),
            // so a null kind takes their video branch.
            final String kind = getKind(rtcStats.getMembers());

            switch (rtcStats.getType()) {
                case "inbound-rtp": {
                    if (kind.equals("audio")) {
                        // With several inbound audio entries, the last one seen decides which
                        // codec is reported.
                        selectedAudioCodecId = (String) rtcStats.getMembers().get("codecId");
                    } else if (kind.equals("video")) {
                        selectedVideoCodecId = (String) rtcStats.getMembers().get("codecId");
                    }
                    extractInboundRTPStats(callStats, rtcStats, kind);
                    break;
                }
                case "outbound-rtp": {
                    extractOutboundRTPStats(callStats, rtcStats, kind);
                    break;
                }
                case "track": {
                    extractTrackRTPStats(callStats, rtcStats, kind);
                    break;
                }
                case "transport": {
                    // Likewise the last transport entry seen decides the candidate pair.
                    selectedCandidatePairId = (String) rtcStats.getMembers().get("selectedCandidatePairId");
                    break;
                }
                // Entries of any other type contribute nothing and are only logged.
                default:
                    LOGGER.info(String.format(
                            "[MediaStatsAdapter] Received RTC stats type %s",
                            rtcStats.getType()
                    ));
            }
        }

        // One entry could match both ids, in which case it sets both the audio and video codec.
        for (final RTCStats rtcStats: stats) {
            if (selectedAudioCodecId != null && selectedAudioCodecId.equals(rtcStats.getId())) {
                extractAudioCodec(callStats, rtcStats);
            }

            if (selectedVideoCodecId != null && selectedVideoCodecId.equals(rtcStats.getId())) {
                extractVideoCodec(callStats, rtcStats);
            }
        }

        // When no transport entry named a pair, the transport-level fields on CallStats stay as
        // they were.
        if(selectedCandidatePairId != null) {
            extractSelectedCandidatePairStats(callStats, stats, selectedCandidatePairId);
        }
    }

    /**
     * Common counters go in first, then the kind-specific ones, both on the same remote stats
     * object for that kind.
     */
    private static void extractInboundRTPStats(CallStats callStats, RTCStats rtcStats, String kind) {
        if ("audio".equals(kind)) {
            final AudioRemoteMediaStats audioRemoteMediaStats = callStats.getAudio().getRemote();
            extractCommonRemoteMediaStats(audioRemoteMediaStats, rtcStats);
            extractAudioRemoteMediaStats(audioRemoteMediaStats, rtcStats);
        } else {
            final VideoRemoteMediaStats videoRemoteMediaStats = callStats.getVideo().getRemote();
            extractCommonRemoteMediaStats(videoRemoteMediaStats, rtcStats);
            extractVideoRemoteMediaStats(videoRemoteMediaStats, rtcStats);
        }
    }

    /**
     * Audio gets only the common sent counters; video also gets encoder counters and quality data.
     */
    private static void extractOutboundRTPStats(CallStats callStats, RTCStats rtcStats, String kind) {
        if ("audio".equals(kind)) {
            extractCommonLocalMediaStats(callStats.getAudio().getLocal(), rtcStats);
        } else {
            extractCommonLocalMediaStats(callStats.getVideo().getLocal(), rtcStats);
            extractVideoLocalMediaStats(callStats.getVideo().getLocal(), rtcStats);
        }
    }

    /**
     * packetsReceived and packetsLost are unboxed from Long and Integer and must be present;
     * bytesReceived is optional and narrowed with longValue, which keeps only the low 64 bits of a
     * larger value.
     */
    private static void extractCommonRemoteMediaStats(RemoteMediaStats mediaStats, RTCStats rtcStats) {
        Map<String, Object> members = rtcStats.getMembers();

        long packetsReceived = (long) members.get("packetsReceived");
        mediaStats.setPacketsReceived(packetsReceived);

        int packetsLost = (int) members.get("packetsLost");
        mediaStats.setPacketsLost(packetsLost);

        BigInteger bytesReceived = (BigInteger) members.get("bytesReceived");
        if (bytesReceived != null) {
            mediaStats.setBytesReceived(bytesReceived.longValue());
        }
    }

    /**
     * packetsSent must be present; byte and retransmission totals are optional BigIntegers
     * narrowed to long.
     */
    private static void extractCommonLocalMediaStats(LocalMediaStats mediaStats, RTCStats rtcStats) {
        long packetsSent = (long) rtcStats.getMembers().get("packetsSent");
        mediaStats.setPacketsSent(packetsSent);

        BigInteger bytesSent = (BigInteger) rtcStats.getMembers().get("bytesSent");
        if (bytesSent != null) {
            mediaStats.setBytesSent(bytesSent.longValue());

        }
        BigInteger retransmittedPacketsSent = (BigInteger) rtcStats.getMembers().get("retransmittedPacketsSent");
        if (retransmittedPacketsSent != null) {
            mediaStats.setRetransmittedPacketsSent(retransmittedPacketsSent.longValue());
        }

        BigInteger retransmittedBytesSent = (BigInteger) rtcStats.getMembers().get("retransmittedBytesSent");
        if (retransmittedBytesSent != null) {
            mediaStats.setRetransmittedBytesSent(retransmittedBytesSent.longValue());
        }
    }

    private static void extractTrackRTPStats(CallStats callStats, RTCStats rtcStats, String kind) {
        // A null remoteSource counts as not remote: audio then records nothing, and video goes to
        // the local branch.
        Boolean isRemote = (Boolean) rtcStats.getMembers().get("remoteSource");

        if ("audio".equals(kind)) {
            if (isRemote != null && isRemote) {
                extractAverageJitterBufferDelay(callStats.getAudio().getRemote(), rtcStats);
            }
        } else {
            if (isRemote != null && isRemote) {
                extractAverageJitterBufferDelay(callStats.getVideo().getRemote(), rtcStats);
                extractTrackVideoRemoteStats(callStats.getVideo().getRemote(), rtcStats);
            } else {
                extractTrackVideoLocalStats(callStats.getVideo().getLocal(), rtcStats);
            }
        }
    }

    /**
     * Local video tracks supply resolution and sent-frame count; each is set only when present.
     */
    private static void extractTrackVideoLocalStats(VideoLocalMediaStats videoLocalMediaStats, RTCStats rtcStats) {
        Map<String, Object> members = rtcStats.getMembers();

        Long frameWidth = (Long) members.get("frameWidth");
        if (frameWidth != null) {
            videoLocalMediaStats.setFrameWidth(frameWidth);
        }

        Long frameHeight = (Long) members.get("frameHeight");
        if (frameHeight != null) {
            videoLocalMediaStats.setFrameHeight(frameHeight);
        }

        Long framesSent = (Long) members.get("framesSent");
        if (framesSent != null) {
            videoLocalMediaStats.setFramesSent(framesSent);
        }
    }

    /**
     * Remote video tracks supply resolution, frame counts and freeze data.
     */
    private static void extractTrackVideoRemoteStats(VideoRemoteMediaStats videoRemoteMediaStats, RTCStats rtcStats) {
        Map<String, Object> members = rtcStats.getMembers();

        Long frameWidth = (Long) members.get("frameWidth");
        if (frameWidth != null) {
            videoRemoteMediaStats.setFrameWidth(frameWidth);
        }

        Long frameHeight = (Long) members.get("frameHeight");
        if (frameHeight != null) {
            videoRemoteMediaStats.setFrameHeight(frameHeight);
        }

        Long framesReceived = (Long) members.get("framesReceived");
        if (framesReceived != null) {
            videoRemoteMediaStats.setFramesReceived(framesReceived);
        }

        Long framesDropped = (Long) members.get("framesDropped");
        if (framesDropped != null) {
            videoRemoteMediaStats.setFramesDropped(framesDropped);
        }

        Long freezeCount = (Long) members.get("freezeCount");
        if (freezeCount != null) {
            videoRemoteMediaStats.setFreezeCount(freezeCount);
        }

        Double totalFreezesDuration = (Double) members.get("totalFreezesDuration");
        if (totalFreezesDuration != null) {
            // longValue drops the fraction, so 2.7 is stored as 2.
            videoRemoteMediaStats.setTotalFreezesDuration(totalFreezesDuration.longValue());
        }

    }

    /**
     * Stores the raw delay and count, then an integer average: a delay of 12.9 with a count of 4
     * becomes 12 / 4 = 3.
     */
    private static void extractAverageJitterBufferDelay(RemoteMediaStats remoteMediaStats, RTCStats rtcStats) {
        final Double jitterBufferDelay = (Double) rtcStats.getMembers().get("jitterBufferDelay");
        if (jitterBufferDelay != null) {
            remoteMediaStats.setJitterBufferDelay(jitterBufferDelay.longValue());
        }

        final BigInteger jitterBufferEmittedCount = (BigInteger) rtcStats.getMembers().get("jitterBufferEmittedCount");
        if (jitterBufferEmittedCount != null) {
            remoteMediaStats.setJitterBufferEmittedCount(jitterBufferEmittedCount.longValue());
        }

        // The count must be above zero, which rules out dividing by zero; since intValue is used,
        // a count too large for an int can wrap.
        if (jitterBufferDelay != null && jitterBufferEmittedCount != null && jitterBufferEmittedCount.intValue() > 0) {
            final int averageJitterBufferDelay = jitterBufferDelay.intValue() / jitterBufferEmittedCount.intValue();
            remoteMediaStats.setAverageJitterBufferDelay(averageJitterBufferDelay);
        }
    }

    /**
     * Encoder counters for outbound video; each is copied only when present.
     */
    private static void extractVideoLocalMediaStats(VideoLocalMediaStats videoLocalMediaStats, RTCStats rtcStats) {
        Map<String, Object> members = rtcStats.getMembers();
        Long framesEncoded = (Long) members.get("framesEncoded");
        if (framesEncoded != null) {
            videoLocalMediaStats.setFramesEncoded(framesEncoded);
        }

        Long nackCount = (Long) members.get("nackCount");
        if (nackCount != null) {
            videoLocalMediaStats.setNackCount(nackCount);
        }

        Long firCount = (Long) members.get("firCount");
        if (firCount != null) {
            videoLocalMediaStats.setFirCount(firCount);
        }

        Long pliCount = (Long) members.get("pliCount");
        if (pliCount != null) {
            videoLocalMediaStats.setPliCount(pliCount);
        }

        BigInteger qpSum = (BigInteger) members.get("qpSum");
        if(qpSum != null) {
            videoLocalMediaStats.setQpSum(qpSum.longValue());
        }

        // Average QP is an integer division: a qpSum of 1050 over 40 encoded frames gives 26; with
        // zero frames no average is set.
        if (qpSum != null && framesEncoded != null && framesEncoded > 0) {
            final long averageQP = qpSum.longValue() / framesEncoded;
            videoLocalMediaStats.setAverageQP(averageQP);
        }

        String qualityLimitationReason = (String) members.get("qualityLimitationReason");
        if (qualityLimitationReason != null) {
            videoLocalMediaStats.setQualityLimitationReason(qualityLimitationReason);
        }
    }

    /**
     * Decoder counters for inbound video, mirroring the outbound set but counting decoded frames.
     */
    private static void extractVideoRemoteMediaStats(VideoRemoteMediaStats videoRemoteMediaStats, RTCStats stats) {
        Map<String, Object> members = stats.getMembers();

        Long framesDecoded = (Long) members.get("framesDecoded");
        if (framesDecoded != null) {
            videoRemoteMediaStats.setFramesDecoded(framesDecoded);
        }

        Long nackCount = (Long) members.get("nackCount");
        if (nackCount != null) {
            videoRemoteMediaStats.setNackCount(nackCount);
        }

        Long firCount = (Long) members.get("firCount");
        if (firCount != null) {
            videoRemoteMediaStats.setFirCount(firCount);
        }

        Long pliCount = (Long) members.get("pliCount");
        if (pliCount != null) {
            videoRemoteMediaStats.setPliCount(pliCount);
        }

        BigInteger qpSum = (BigInteger) members.get("qpSum");
        if(qpSum != null) {
            videoRemoteMediaStats.setQpSum(qpSum.longValue());
        }

        // As above, a qpSum of 900 over 30 decoded frames gives 30; zero frames leaves the average
        // unset.
        if (qpSum != null && framesDecoded != null && framesDecoded > 0) {
            final long averageQP = qpSum.longValue() / framesDecoded;
            videoRemoteMediaStats.setAverageQP(averageQP);
        }
    }

    /**
     * A linear search that stops at the first matching id; if no entry matches, nothing is
     * written.
     */
    private static void extractSelectedCandidatePairStats(CallStats callStats, Collection<RTCStats> stats, String selectedCandidatePairId) {
        for (final RTCStats rtcStats: stats) {
            if (rtcStats.getId().equals(selectedCandidatePairId)) {
                extractTransportMetrics(callStats, rtcStats);
                return;
            }
        }
    }

    /**
     * Reads transport totals from the candidate pair entry rather than from the per-stream RTP
     * entries.
     */
    private static void extractTransportMetrics(CallStats callStats, RTCStats stats) {
        final Map<String, Object> members = stats.getMembers();

        final BigInteger bytesReceived = (BigInteger) members.get("bytesReceived");
        if (bytesReceived != null) {
            callStats.setBytesReceived(bytesReceived.longValue());
        }

        final BigInteger bytesSent = (BigInteger) members.get("bytesSent");
        if (bytesSent != null) {
            callStats.setBytesSent(bytesSent.longValue());
        }

        final Double availableOutgoingBitrate = (Double) members.get("availableOutgoingBitrate");
        if (availableOutgoingBitrate != null) {
            callStats.setAvailableOutgoingBitrate(availableOutgoingBitrate.longValue());
        }

        final Double currentRoundTripTime = (Double) members.get("currentRoundTripTime");
        if (currentRoundTripTime != null) {
            // Scaled by 1000 and truncated, so 0.0456 becomes 45.
            final int currentRTTMs = (int)(currentRoundTripTime * 1000);
            callStats.setCurrentRoundTripTime(currentRTTMs);
        }
    }

    private static void extractAudioRemoteMediaStats(AudioRemoteMediaStats audioRemoteMediaStats,RTCStats rtcStats) {
        final Double jitter = (Double) rtcStats.getMembers().get("jitter");
        if (jitter != null) {
            // Scaled by 1000 and truncated to an int: 0.0123 is stored as 12.
            audioRemoteMediaStats.setJitter((int)(jitter * 1000));
        }

        final BigInteger concealedSamples = (BigInteger) rtcStats.getMembers().get("concealedSamples");
        if (concealedSamples != null) {
            audioRemoteMediaStats.setConcealedSamples(concealedSamples.longValue());
        }

        final BigInteger concealmentEvents = (BigInteger) rtcStats.getMembers().get("concealmentEvents");
        if (concealmentEvents != null) {
            audioRemoteMediaStats.setConcealmentEvents(concealmentEvents.longValue());
        }
    }

    private static void extractAudioCodec(CallStats callStats, RTCStats selectedAudioCodec) {
        // The codec entry is found by the id taken from the inbound audio entry, so it names the
        // codec being received.
        final String mimeType = (String) selectedAudioCodec.getMembers().get("mimeType");
        if(mimeType != null) {
            // Lowercasing runs before the prefix is removed, so "Audio/OPUS" also becomes "opus".
            // It uses the root locale, whatever the device's language.
            String codec = mimeType.toLowerCase(Locale.ROOT).replace("audio/", "");
            callStats.getAudio().setCodec(codec);
        }
    }

    private static void extractVideoCodec(CallStats callStats, RTCStats selectedVideoCodec) {
        final String mimeType = (String) selectedVideoCodec.getMembers().get("mimeType");
        if(mimeType != null) {
            // replace strips every "video/" occurrence, not just a leading one; "video/VP8"
            // becomes "vp8".
            String codec = mimeType.toLowerCase(Locale.ROOT).replace("video/", "");
            callStats.getVideo().setCodec(codec);
        }
    }

    private static String getKind(Map<String, Object> members) {
        // Returns null when the member is absent; a non-String value would throw
        // ClassCastException.
        return (String) members.get("kind");
    }
}
