/*
 * Converts a WebRTC RTCStatsReport into the SDK's own stats objects: one CallStats with transport
 * totals, maps of remote and local per-stream stats, and ICE candidate pairs. The extract method
 * walks every report entry once and dispatches on its type. It keys inbound-rtp results by their
 * trackId, then merges them into the track-level remote stats with that id, so the order of
 * entries in the report does not matter. Codec names come from the codec entry that an RTP entry
 * points to, and transport metrics from the candidate pair named by a transport entry. All members
 * are static and share no state.
 */
package com.brarotro.webrtc.sdk.impl.stats;

import com.brarotro.webrtc.sdk.impl.stats.audio.AudioLocalMediaStats;
import com.brarotro.webrtc.sdk.impl.stats.audio.AudioRemoteMediaStats;
import com.brarotro.webrtc.sdk.impl.stats.video.VideoLocalMediaStats;
import com.brarotro.webrtc.sdk.impl.stats.video.VideoRemoteMediaStats;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

public class MediaStatsAdapter {

    /**
     * Throws so the class can only be used through its static methods, even when the constructor
     * is reached by reflection.
     */
    private MediaStatsAdapter() {
        throw new IllegalStateException("Cannot instantiate MediaStatsAdapter class");
    }

    /**
     * Builds fresh objects on every call; isVideo reaches only the CallStats constructor. The
     * remote map is keyed by track entry ids, and the local map by outbound-rtp ids and video
     * track ids together.
     */
    public static ExtractedStats extract(
            RTCStatsReport rtcStatsReport,
            boolean isVideo
    ) {
        CallStats callStats = new CallStats(isVideo);

        // Stays null when the report has no transport entry; when there are several, the last one
        // visited decides the value.
        RTCStats selectedCandidatePair = null;

        Map<String, RemoteMediaStats> extractedRemoteStats = new HashMap<>();
        Map<String, LocalMediaStats> extractedLocalStats = new HashMap<>();
        // Kept apart from the result maps: an inbound-rtp entry whose trackId matches no remote
        // track entry is dropped after the merge.
        Map<String, RemoteMediaStats> inboundRtpStats = new HashMap<>();

        for (RTCStats rtcStats : rtcStatsReport.getStatsMap().values()) {
            switch (rtcStats.getType()) {
                case "transport":
                    // The transport entry only names the selected pair; the pair's own entry,
                    // looked up by that id, holds the byte counts and round-trip time.
                    String selectedCandidatePairId = (String) rtcStats.getMembers().get("selectedCandidatePairId");
                    selectedCandidatePair = rtcStatsReport.getStatsMap().get(selectedCandidatePairId);
                    break;
                case "inbound-rtp":

                    RemoteMediaStats remoteMediaStats = extractInboundRTPStats(rtcStats);

                    populateCodec(rtcStats, rtcStatsReport, remoteMediaStats);

                    // Two inbound-rtp entries with the same trackId leave only the one visited
                    // last.
                    inboundRtpStats.put((String) rtcStats.getMembers().get("trackId"), remoteMediaStats);
                    break;
                case "outbound-rtp":
                    LocalMediaStats localMediaStats = extractOutboundRTPStats(rtcStats);

                    populateCodec(rtcStats, rtcStatsReport, localMediaStats);

                    // Outbound-rtp and local video track stats share this map, each under its own
                    // entry id.
                    extractedLocalStats.put(localMediaStats.getId(), localMediaStats);
                    break;
                // At most one of the two calls below returns a value, because remoteSource picks
                // remote (audio or video) or local (video only).
                case "track":
                    RemoteMediaStats extractedRemoteMediaStats = extractRemoteTrackRTPStats(rtcStats);
                    if (extractedRemoteMediaStats != null) {
                        extractedRemoteStats.put(extractedRemoteMediaStats.getId(), extractedRemoteMediaStats);
                    }
                    LocalMediaStats extractedLocalMediaStats = extractLocalTrackRTPStats(rtcStats);
                    if (extractedLocalMediaStats != null) {
                        extractedLocalStats.put(extractedLocalMediaStats.getId(), extractedLocalMediaStats);
                    }
                    break;
                default:
                    break;
            }
        }

        // Runs after the loop because an inbound-rtp entry may be visited before or after the
        // track entry it is merged into.
        mergeInboundTrackData(inboundRtpStats, extractedRemoteStats);

        // Without a selected pair, callStats keeps whatever values its constructor gave it.
        if (selectedCandidatePair != null) {
            extractTransportMetrics(callStats, selectedCandidatePair);
        }

        return new ExtractedStats(callStats, extractedRemoteStats, extractedLocalStats);
    }


    /**
     * Returns null when no transport entry names a pair, when the named id is absent from the
     * report, or when the pair lacks candidate ids. A transport entry without an id does not clear
     * a match found earlier, so the last naming entry wins.
     */
    public static CandidatePair extractSelectedCandidatePair(
            RTCStatsReport rtcStatsReport,
            MediaType mediaType
    ) {
        RTCStats selectedCandidatePair = null;
        for (RTCStats rtcStats : rtcStatsReport.getStatsMap().values()) {
            if (rtcStats.getType().equals("transport")) {
                String selectedCandidatePairId = (String) rtcStats.getMembers().get("selectedCandidatePairId");
                if (selectedCandidatePairId != null) {
                    selectedCandidatePair = rtcStatsReport.getStatsMap().get(selectedCandidatePairId);
                }
            }
        }

        if (selectedCandidatePair == null) {
            return null;
        }
        return extractCandidatePair(rtcStatsReport, mediaType, selectedCandidatePair);
    }

    /**
     * Returns one element per candidate-pair entry in report order. An element is null when that
     * pair lacks a local or remote candidate id.
     */
    public static List<CandidatePair> extractCandidatePairs(RTCStatsReport rtcStatsReport, MediaType mediaType) {
        List<CandidatePair> pairs = new ArrayList<>();
        for (RTCStats rtcStats : rtcStatsReport.getStatsMap().values()) {
            if (rtcStats.getType().equals("candidate-pair")) {
                pairs.add(extractCandidatePair(rtcStatsReport, mediaType, rtcStats));
            }
        }
        return pairs;
    }

    /**
     * Null ids give null, but ids that point to entries missing from the report throw
     * NullPointerException. The round-trip time, state and request count are passed through as
     * found, possibly null; a member of another type than the cast expects throws
     * ClassCastException.
     */
    private static CandidatePair extractCandidatePair(RTCStatsReport rtcStatsReport, MediaType mediaType, RTCStats candidatePair) {

        if (candidatePair == null) {
            return null;
        }

        String localCandidateId = (String) candidatePair.getMembers().get("localCandidateId");
        String remoteCandidateId = (String) candidatePair.getMembers().get("remoteCandidateId");

        if (localCandidateId == null || remoteCandidateId == null) {
            return null;
        }

        RTCStats localCandidate = rtcStatsReport.getStatsMap().get(localCandidateId);
        RTCStats remoteCandidate = rtcStatsReport.getStatsMap().get(remoteCandidateId);

        RtcIceCandidate local = new RtcIceCandidate(Objects.requireNonNull(localCandidate), mediaType);
        RtcIceCandidate remote = new RtcIceCandidate(Objects.requireNonNull(remoteCandidate), mediaType);

        return new CandidatePair(local, remote,
                (Double) candidatePair.getMembers().get("currentRoundTripTime"),
                (String) candidatePair.getMembers().get("state"),
                (BigInteger) candidatePair.getMembers().get("requestsSent")

        );
    }

    /**
     * Any kind other than "audio", including the "unknown" fallback, is treated as video. The
     * common counters are filled after the kind-specific ones.
     */
    private static RemoteMediaStats extractInboundRTPStats(RTCStats rtcStats) {
        RemoteMediaStats stats;
        if ("audio".equals(getKind(rtcStats))) {
            stats = extractAudioRemoteMediaStats(rtcStats);
            extractCommonRemoteMediaStats(stats, rtcStats);
        } else {
            stats = extractVideoRemoteMediaStats(rtcStats);
            extractCommonRemoteMediaStats(stats, rtcStats);
        }
        return stats;
    }


    /**
     * Audio outbound stats carry only the common sent counters, while video also gets its frame
     * and QP fields.
     */
    private static LocalMediaStats extractOutboundRTPStats(RTCStats rtcStats) {
        LocalMediaStats stats;
        if ("audio".equals(getKind(rtcStats))) {
            stats = new AudioLocalMediaStats(rtcStats.getId());
            extractCommonLocalMediaStats(stats, rtcStats);
        } else {
            stats = extractVideoLocalMediaStats(rtcStats);
            extractCommonLocalMediaStats(stats, rtcStats);
        }
        return stats;
    }


    /**
     * Precondition: an inbound entry and its matching track entry must be the same audio or video
     * class, since the subclass fields read from one are written to the other.
     */
    private static void mergeInboundTrackData(Map<String, RemoteMediaStats> inboundRtpStats, Map<String, RemoteMediaStats> extractedRemoteStats) {
        for (Map.Entry<String, RemoteMediaStats> entry : inboundRtpStats.entrySet()) {
            String trackId = entry.getKey();
            RemoteMediaStats inboundStats = entry.getValue();

            RemoteMediaStats trackStats = extractedRemoteStats.get(trackId);
            if (trackStats == null) {
                continue;
            }

            // Copy non-zero numeric and string fields from inbound-rtp stats onto the matching track stats
            try {
                // The fields declared on RemoteMediaStats and on the entry's audio or video
                // subclass (the jitter, for one, is declared on the audio subclass).
                List<Field> fields = new ArrayList<>(java.util.Arrays.asList(RemoteMediaStats.class.getDeclaredFields()));
                // getDeclaredFields lists only the fields declared on that exact class, not
                // inherited ones, so RemoteMediaStats is added on its own.
                fields.addAll(java.util.Arrays.asList(inboundStats.getClass().getDeclaredFields()));
                for (Field field : fields) {
                    field.setAccessible(true);

                    Object value = field.get(inboundStats);
                    // A zero is skipped so that it cannot overwrite a value the track entry
                    // already set, e.g. inbound framesDropped 0 leaves the track's 3 in place.
                    // Null values pass neither check, and strings are copied even when empty.
                    // Primitive fields arrive boxed, so an int 0 also counts as zero.
                    if (value instanceof Number && ((Number) value).doubleValue() != 0) {
                        field.set(trackStats, value);
                    } else if (value instanceof String) {
                        field.set(trackStats, value);
                    }
                }
            } catch (IllegalAccessException e) {
                // An access failure stops copying for this entry only; fields already copied stay,
                // and the loop moves on to the next track.
                e.printStackTrace();
            }
        }
    }

    /**
     * No codecId leaves the codec unset. A codecId with no matching entry in the report throws
     * NullPointerException. The stats object's video flag chooses which mime prefix is stripped.
     */
    private static void populateCodec(RTCStats rtcStats, RTCStatsReport rtcStatsReport, LocalMediaStats localMediaStats) {
        String codecId = (String) rtcStats.getMembers().get("codecId");
        if (codecId == null) {
            return;
        }

        RTCStats codec = rtcStatsReport.getStatsMap().get(codecId);
        if (localMediaStats.video()) {
            localMediaStats.setCodec(extractVideoCodec(Objects.requireNonNull(codec)));
        } else {
            localMediaStats.setCodec(extractAudioCodec(Objects.requireNonNull(codec)));
        }
    }

    /**
     * Same rules as the local overload, applied to inbound stats.
     */
    private static void populateCodec(RTCStats rtcStats, RTCStatsReport rtcStatsReport, RemoteMediaStats remoteMediaStats) {
        String codecId = (String) rtcStats.getMembers().get("codecId");
        if (codecId == null) {
            return;
        }

        RTCStats codec = rtcStatsReport.getStatsMap().get(codecId);
        if (remoteMediaStats.video()) {
            remoteMediaStats.setCodec(extractVideoCodec(Objects.requireNonNull(codec)));
        } else {
            remoteMediaStats.setCodec(extractAudioCodec(Objects.requireNonNull(codec)));
        }
    }

    /**
     * Missing members become 0. packetsLost is cast to Integer rather than Number, so that member
     * must arrive as an Integer or the cast throws.
     */
    private static void extractCommonRemoteMediaStats(RemoteMediaStats remoteMediaStats, RTCStats rtcStats) {
        remoteMediaStats.setPacketsReceived(Optional.ofNullable((Number) rtcStats.getMembers().get("packetsReceived")).map(Number::longValue).orElse(0L));
        remoteMediaStats.setPacketsLost(Optional.ofNullable((Integer) rtcStats.getMembers().get("packetsLost")).orElse(0));
        remoteMediaStats.setBytesReceived(Optional.ofNullable((Number) rtcStats.getMembers().get("bytesReceived")).map(Number::longValue).orElse(0L));
    }

    /**
     * Each counter defaults to 0 when the report omits it, e.g. an entry without retransmission
     * members reports 0 retransmitted packets and bytes.
     */
    private static void extractCommonLocalMediaStats(LocalMediaStats localMediaStats, RTCStats rtcStats) {
        localMediaStats.setPacketsSent(Optional.ofNullable((Number) rtcStats.getMembers().get("packetsSent")).map(Number::longValue).orElse(0L));
        localMediaStats.setBytesSent(Optional.ofNullable((Number) rtcStats.getMembers().get("bytesSent")).map(Number::longValue).orElse(0L));
        localMediaStats.setRetransmittedPacketsSent(Optional.ofNullable((Number) rtcStats.getMembers().get("retransmittedPacketsSent")).map(Number::longValue).orElse(0L));
        localMediaStats.setRetransmittedBytesSent(Optional.ofNullable((Number) rtcStats.getMembers().get("retransmittedBytesSent")).map(Number::longValue).orElse(0L));
    }

    private static AudioRemoteMediaStats extractAudioRemoteMediaStats(RTCStats rtcStats) {
        AudioRemoteMediaStats audioRemoteMediaStats = new AudioRemoteMediaStats(rtcStats.getId());

        // Jitter comes in seconds and is stored as truncated milliseconds: 0.0125 gives 12. When
        // it is absent, the setter is not called.
        Optional.ofNullable((Double) rtcStats.getMembers().get("jitter"))
                .ifPresent(jitter -> audioRemoteMediaStats.setJitter((int) (jitter * 1000)));

        audioRemoteMediaStats.setConcealedSamples(Optional.ofNullable((Number) rtcStats.getMembers().get("concealedSamples")).map(Number::longValue).orElse(0L));
        audioRemoteMediaStats.setConcealmentEvents(Optional.ofNullable((Number) rtcStats.getMembers().get("concealmentEvents")).map(Number::longValue).orElse(0L));

        return audioRemoteMediaStats;
    }

    private static VideoRemoteMediaStats extractVideoRemoteMediaStats(RTCStats rtcStats) {
        VideoRemoteMediaStats videoRemoteMediaStats = new VideoRemoteMediaStats(rtcStats.getId());

        videoRemoteMediaStats.setFramesDecoded(Optional.ofNullable((Number) rtcStats.getMembers().get("framesDecoded")).map(Number::longValue).orElse(0L));
        videoRemoteMediaStats.setKeyFramesDecoded(Optional.ofNullable((Number) rtcStats.getMembers().get("keyFramesDecoded")).map(Number::longValue).orElse(0L));
        videoRemoteMediaStats.setNackCount(Optional.ofNullable((Number) rtcStats.getMembers().get("nackCount")).map(Number::longValue).orElse(0L));
        videoRemoteMediaStats.setFirCount(Optional.ofNullable((Number) rtcStats.getMembers().get("firCount")).map(Number::longValue).orElse(0L));
        videoRemoteMediaStats.setPliCount(Optional.ofNullable((Number) rtcStats.getMembers().get("pliCount")).map(Number::longValue).orElse(0L));
        videoRemoteMediaStats.setQpSum(Optional.ofNullable((Number) rtcStats.getMembers().get("qpSum")).map(Number::longValue).orElse(0L));

        // Guards the division against zero frames, leaving the average at its default; qpSum 600
        // over 30 decoded frames gives 20.
        if (videoRemoteMediaStats.getFramesDecoded() > 0) {
            videoRemoteMediaStats.setAverageQP(videoRemoteMediaStats.getQpSum() / videoRemoteMediaStats.getFramesDecoded());
        }

        return videoRemoteMediaStats;
    }

    private static VideoLocalMediaStats extractVideoLocalMediaStats(RTCStats rtcStats) {
        VideoLocalMediaStats videoLocalMediaStats = new VideoLocalMediaStats(rtcStats.getId());

        videoLocalMediaStats.setFramesEncoded(Optional.ofNullable((Number) rtcStats.getMembers().get("framesEncoded")).map(Number::longValue).orElse(0L));
        videoLocalMediaStats.setKeyFramesEncoded(Optional.ofNullable((Number) rtcStats.getMembers().get("keyFramesEncoded")).map(Number::longValue).orElse(0L));
        videoLocalMediaStats.setNackCount(Optional.ofNullable((Number) rtcStats.getMembers().get("nackCount")).map(Number::longValue).orElse(0L));
        videoLocalMediaStats.setFirCount(Optional.ofNullable((Number) rtcStats.getMembers().get("firCount")).map(Number::longValue).orElse(0L));
        videoLocalMediaStats.setPliCount(Optional.ofNullable((Number) rtcStats.getMembers().get("pliCount")).map(Number::longValue).orElse(0L));
        videoLocalMediaStats.setQpSum(Optional.ofNullable((Number) rtcStats.getMembers().get("qpSum")).map(Number::longValue).orElse(0L));

        // Same guard as on the receive side, over frames encoded instead of frames decoded.
        if (videoLocalMediaStats.getFramesEncoded() > 0) {
            videoLocalMediaStats.setAverageQP(videoLocalMediaStats.getQpSum() / videoLocalMediaStats.getFramesEncoded());
        }

        // Passed through as is, so the reason is null when the entry omits it.
        String qualityLimitationReason = (String) rtcStats.getMembers().get("qualityLimitationReason");
        videoLocalMediaStats.setQualityLimitationReason(qualityLimitationReason);

        return videoLocalMediaStats;
    }

    /**
     * A track whose kind is neither audio nor video yields null and adds nothing to the result.
     */
    private static RemoteMediaStats extractRemoteTrackRTPStats(RTCStats rtcStats) {
        if ("audio".equals(getKind(rtcStats))) {
            return extractRemoteAudioTrackRTPStats(rtcStats);
        } else if ("video".equals(getKind(rtcStats))) {
            return extractRemoteVideoTrackRTPStats(rtcStats);
        }
        return null;
    }

    /**
     * Audio tracks never produce local stats; only local video tracks do.
     */
    private static LocalMediaStats extractLocalTrackRTPStats(RTCStats rtcStats) {
        if ("audio".equals(getKind(rtcStats))) {
            return null;
        } else if ("video".equals(getKind(rtcStats))) {
            return extractLocalVideoTrackRTPStats(rtcStats);
        }
        return null;
    }

    private static VideoRemoteMediaStats extractRemoteVideoTrackRTPStats(RTCStats rtcStats) {
        VideoRemoteMediaStats stats = null;
        // A missing remoteSource counts as false, so such a track is treated as local and yields
        // no remote stats here.
        boolean isRemote = Optional.ofNullable((Boolean) rtcStats.getMembers().get("remoteSource")).orElse(false);
        if (isRemote) {
            stats = extractTrackVideoRemoteStats(rtcStats);
            // Adds the jitter buffer values to the frame fields; inbound-rtp values are merged
            // over them later in extract.
            extractAverageJitterBufferDelay(stats, rtcStats);
        }
        return stats;
    }

    private static VideoLocalMediaStats extractLocalVideoTrackRTPStats(RTCStats rtcStats) {
        VideoLocalMediaStats stats = null;
        boolean isRemote = Optional.ofNullable((Boolean) rtcStats.getMembers().get("remoteSource")).orElse(false);
        if (!isRemote) {
            stats = extractTrackVideoLocalStats(rtcStats);
        }
        return stats;
    }

    private static AudioRemoteMediaStats extractRemoteAudioTrackRTPStats(RTCStats rtcStats) {
        AudioRemoteMediaStats stats = null;
        boolean isRemote = Optional.ofNullable((Boolean) rtcStats.getMembers().get("remoteSource")).orElse(false);
        if (isRemote) {
            // Audio remote tracks carry only jitter buffer values; packet and jitter counters come
            // from the inbound-rtp merge.
            stats = new AudioRemoteMediaStats(rtcStats.getId());
            extractAverageJitterBufferDelay(stats, rtcStats);
        }
        return stats;
    }

    /**
     * The average is set only when at least one item was emitted. The delay comes in seconds and
     * the average is kept in milliseconds, truncated: 0.6 over 40 gives 15.
     */
    private static void extractAverageJitterBufferDelay(RemoteMediaStats remoteMediaStats, RTCStats rtcStats) {
        // The delay must arrive as a Double, while the count may be any Number.
        remoteMediaStats.setJitterBufferDelay(Optional.ofNullable((Double) rtcStats.getMembers().get("jitterBufferDelay")).orElse(0.0));
        remoteMediaStats.setJitterBufferEmittedCount(Optional.ofNullable((Number) rtcStats.getMembers().get("jitterBufferEmittedCount")).map(Number::longValue).orElse(0L));
        if (remoteMediaStats.getJitterBufferEmittedCount() > 0) {
            remoteMediaStats.setAverageJitterBufferDelay((long) (remoteMediaStats.getJitterBufferDelay() * 1000 / remoteMediaStats.getJitterBufferEmittedCount()));
        }
    }

    /**
     * Reads frame size and frame counts from a remote track entry; each missing member becomes 0.
     */
    private static VideoRemoteMediaStats extractTrackVideoRemoteStats(RTCStats rtcStats) {
        VideoRemoteMediaStats videoRemoteMediaStats = new VideoRemoteMediaStats(rtcStats.getId());

        videoRemoteMediaStats.setFrameWidth(Optional.ofNullable((Number) rtcStats.getMembers().get("frameWidth")).map(Number::longValue).orElse(0L));
        videoRemoteMediaStats.setFrameHeight(Optional.ofNullable((Number) rtcStats.getMembers().get("frameHeight")).map(Number::longValue).orElse(0L));
        videoRemoteMediaStats.setFramesReceived(Optional.ofNullable((Number) rtcStats.getMembers().get("framesReceived")).map(Number::longValue).orElse(0L));
        videoRemoteMediaStats.setFramesDropped(Optional.ofNullable((Number) rtcStats.getMembers().get("framesDropped")).map(Number::longValue).orElse(0L));

        return videoRemoteMediaStats;
    }

    /**
     * Local video tracks report frames sent; encoder counters come from the outbound-rtp entry.
     */
    private static VideoLocalMediaStats extractTrackVideoLocalStats(RTCStats rtcStats) {
        VideoLocalMediaStats videoLocalMediaStats = new VideoLocalMediaStats(rtcStats.getId());

        videoLocalMediaStats.setFrameWidth(Optional.ofNullable((Number) rtcStats.getMembers().get("frameWidth")).map(Number::longValue).orElse(0L));
        videoLocalMediaStats.setFrameHeight(Optional.ofNullable((Number) rtcStats.getMembers().get("frameHeight")).map(Number::longValue).orElse(0L));
        videoLocalMediaStats.setFramesSent(Optional.ofNullable((Number) rtcStats.getMembers().get("framesSent")).map(Number::longValue).orElse(0L));

        return videoLocalMediaStats;
    }

    private static void extractTransportMetrics(CallStats callStats, RTCStats rtcStats) {
        // Byte totals come from the selected candidate pair, so they cover the whole transport
        // rather than a sum over streams.
        callStats.setBytesReceived(Optional.ofNullable((Number) rtcStats.getMembers().get("bytesReceived")).map(Number::longValue).orElse(0L));
        callStats.setBytesSent(Optional.ofNullable((Number) rtcStats.getMembers().get("bytesSent")).map(Number::longValue).orElse(0L));
        // The bitrate is truncated to a whole number, e.g. 1500000.7 gives 1500000, and 0 when
        // absent.
        callStats.setAvailableOutgoingBitrate(Optional.ofNullable((Double) rtcStats.getMembers().get("availableOutgoingBitrate")).map(Double::longValue).orElse(0L));

        // Stored in milliseconds
        Optional.ofNullable((Double) rtcStats.getMembers().get("currentRoundTripTime"))
                .ifPresent(currentRoundTripTime -> callStats.setCurrentRoundTripTime((long) (currentRoundTripTime * 1000)));

    }

    /**
     * Lowercases the mime type and removes every "audio/" in it: "Audio/OPUS" gives "opus".
     * Returns null when the codec entry has no mimeType.
     */
    private static String extractAudioCodec(RTCStats selectedAudioCodec) {
        String mimeType = (String) selectedAudioCodec.getMembers().get("mimeType");
        if (mimeType != null) {
            return mimeType.toLowerCase(Locale.ROOT).replace("audio/", "");
        }
        return null;
    }

    /**
     * Same as the audio variant with the "video/" prefix: "video/VP8" gives "vp8".
     */
    private static String extractVideoCodec(RTCStats selectedVideoCodec) {
        String mimeType = (String) selectedVideoCodec.getMembers().get("mimeType");
        if (mimeType != null) {
            return mimeType.toLowerCase(Locale.ROOT).replace("video/", "");
        }
        return null;
    }

    /**
     * Returns "unknown" instead of null, so callers can compare with equals and get false rather
     * than a null check.
     */
    private static String getKind(RTCStats rtcStats) {
        String kind = (String) rtcStats.getMembers().get("kind");
        return kind != null ? kind : "unknown";
    }
}
