/*
 * Bundles call-level statistics with keyed maps of remote and local media statistics, and picks
 * out the audio entries on request. Gson writes it through the serializer named on the class. The
 * track id is the only mutable part and is set after construction.
 */
package com.brarotro.webrtc.sdk.impl.stats;

import com.google.gson.annotations.JsonAdapter;
import com.brarotro.webrtc.sdk.impl.stats.audio.AudioLocalMediaStats;
import com.brarotro.webrtc.sdk.impl.stats.audio.AudioRemoteMediaStats;
import com.brarotro.webrtc.sdk.impl.stats.serialization.ExtractedStatsSerializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@JsonAdapter(ExtractedStatsSerializer.class)
public class ExtractedStats {

    private final CallStats callStats;
    private final Map<String, RemoteMediaStats> extractedRemoteStats;
    private final Map<String, LocalMediaStats> extractedLocalStats;
    /**
     * Not set by the constructor, so it stays null until setTrackId is called.
     */
    private String trackId;

    public ExtractedStats(CallStats callStats, Map<String, RemoteMediaStats> remote, Map<String, LocalMediaStats> local) {
        this.callStats = callStats;
        this.extractedRemoteStats = remote;
        this.extractedLocalStats = local;
    }

    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    public CallStats getCallStats() {
        return callStats;
    }

    public Map<String, RemoteMediaStats> getExtractedRemoteStatsMap() {
        return extractedRemoteStats;
    }

    public Map<String, LocalMediaStats> getExtractedLocalStatsMap() {
        return extractedLocalStats;
    }

    public List<RemoteMediaStats> getExtractedRemoteStats() {
        // Returns a fresh list, so changes to it leave the map untouched; order follows the map's
        // iteration order.
        return new ArrayList<>(extractedRemoteStats.values());
    }

    public List<LocalMediaStats> getExtractedLocalStats() {
        return new ArrayList<>(extractedLocalStats.values());
    }

    public String getTrackId() {
        return trackId;
    }

    public AudioLocalMediaStats localAudio() {
        for (LocalMediaStats localMediaStats : extractedLocalStats.values()) {
            // The first non-video entry in iteration order is returned; the cast throws
            // ClassCastException if that entry is not an AudioLocalMediaStats.
            if (!localMediaStats.video()) {
                return (AudioLocalMediaStats) localMediaStats;
            }
        }
        // Reached when the map is empty or holds only video entries.
        return null;
    }

    public AudioRemoteMediaStats remoteAudio() {
        for (RemoteMediaStats remoteMediaStats : extractedRemoteStats.values()) {
            if (!remoteMediaStats.video()) {
                return (AudioRemoteMediaStats) remoteMediaStats;
            }
        }
        return null;
    }
}
