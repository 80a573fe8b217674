/*
 * Remote-side audio statistics that add jitter and sample-concealment counters to the inherited
 * remote fields, with video() returning false.
 */
package com.brarotro.webrtc.sdk.impl.stats.audio;

import com.brarotro.webrtc.sdk.impl.stats.RemoteMediaStats;

public class AudioRemoteMediaStats extends RemoteMediaStats {

    private int jitter;
    private long concealedSamples;
    private long concealmentEvents;

    public AudioRemoteMediaStats(String id) {
        super(id);
    }

    public int getJitter() {
        return jitter;
    }

    public void setJitter(int jitter) {
        this.jitter = jitter;
    }

    public long getConcealedSamples() {
        return concealedSamples;
    }

    public void setConcealedSamples(long concealedSamples) {
        this.concealedSamples = concealedSamples;
    }

    public long getConcealmentEvents() {
        return concealmentEvents;
    }

    public void setConcealmentEvents(long concealmentEvents) {
        this.concealmentEvents = concealmentEvents;
    }

    @Override
    public boolean video() {
        return false;
    }

    /**
     * Only the three audio fields are printed; inherited values such as codec or packet counts,
     * which the monitor reads through getters, do not appear.
     */
    @Override
    public String toString() {
        return "AudioRemoteMediaStats{" +
                "jitter=" + jitter +
                ", concealedSamples=" + concealedSamples +
                ", concealmentEvents=" + concealmentEvents +
                '}';
    }
}
