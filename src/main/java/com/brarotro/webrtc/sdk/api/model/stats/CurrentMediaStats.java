/*
 * Pairs the current audio statistics with a mos value, and either one can be replaced through its
 * setter.
 */
package com.brarotro.webrtc.sdk.api.model.stats;

public class CurrentMediaStats {

    /**
     * Starts as an empty AudioStats, so the getter returns non-null until null is set.
     */
    private AudioStats currentAudioStats = new AudioStats();
    private Double mos;

    public AudioStats getCurrentAudioStats() {
        return currentAudioStats;
    }

    public void setCurrentAudioStats(AudioStats currentAudioStats) {
        this.currentAudioStats = currentAudioStats;
    }

    public Double getMos() {
        return mos;
    }

    public void setMos(Double mos) {
        this.mos = mos;
    }
}
