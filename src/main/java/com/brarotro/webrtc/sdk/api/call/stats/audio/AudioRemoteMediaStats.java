package com.brarotro.webrtc.sdk.api.call.stats.audio;

import com.brarotro.webrtc.sdk.api.call.stats.RemoteMediaStats;

/**
 * Adds audio-only receive counters to the inherited per-stream ones. All start at zero.
 */
public class AudioRemoteMediaStats extends RemoteMediaStats {
    private int jitter;
    /**
     * Each concealment event covers at least one concealed sample. For example, 5 concealed
     * samples, then normal audio, then 3 more concealed samples give concealedSamples 8 and
     * concealmentEvents 2.
     */
    private long concealedSamples;
    private long concealmentEvents;

    /**
     * Returns audio jitter at remote peer
     *
     * @return audio jitter at remote peer
     */
    public int getJitter() {
        return jitter;
    }

    public void setJitter(int jitter) {
        this.jitter = jitter;
    }

    /**
     * Total number of samples that are concealed samples.
     * <p>
     * A concealed sample is a sample that was replaced with synthesized samples generated locally before being played
     * out. Examples of samples that have to be concealed are samples from lost packets or samples from packets that
     * arrive too late to be played out.
     *
     * @return total number of samples that are concealed samples
     */
    public long getConcealedSamples() {
        return concealedSamples;
    }

    public void setConcealedSamples(long concealedSamples) {
        this.concealedSamples = concealedSamples;
    }

    /**
     * Number of concealment events.
     * <p>
     * This counter increases every time a concealed sample is synthesized after a non-concealed sample.
     * That is, multiple consecutive concealed samples will increase the concealedSamples count multiple times but is
     * a single concealment event.
     *
     * @return number of concealment events
     */
    public long getConcealmentEvents() {
        return concealmentEvents;
    }

    public void setConcealmentEvents(long concealmentEvents) {
        this.concealmentEvents = concealmentEvents;
    }

    @Override
    public String toString() {
        // Prints only the audio-specific fields. The inherited packet and byte counters are read
        // through their getters.
        return "AudioRemoteMediaStats{" +
                "jitter=" + jitter +
                ", concealedSamples=" + concealedSamples +
                ", concealmentEvents=" + concealmentEvents +
                '}';
    }
}
