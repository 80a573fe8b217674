package com.brarotro.webrtc.sdk.api.model.stats;

/** Media stats totalled over the whole call. */
public class TotalMediaStats {

    private final AudioStats totalAudioStats = new AudioStats();

    public AudioStats getTotalAudioStats() {
        return totalAudioStats;
    }
}
