package com.brarotro.webrtc.sdk.api.stats.audio;

/**
 * Audio local and remote statics for active call.
 */
public class AudioMediaStats {

    private final AudioLocalMediaStats local;
    private final AudioRemoteMediaStats remote;
    private String codec;

    /**
     * Codec reads "unknown" until setCodec is called. The getters always return these same local
     * and remote instances, so callers fill them in place.
     */
    public AudioMediaStats() {
        this.codec = "unknown";
        this.local = new AudioLocalMediaStats();
        this.remote = new AudioRemoteMediaStats();
    }

    /**
     * Audio local media statistics.
     *
     * @return local media statistics
     */
    public AudioLocalMediaStats getLocal() {
        return this.local;
    }

    /**
     * Audio remote media statistics.
     *
     * @return remote media statistics
     */
    public AudioRemoteMediaStats getRemote() {
        return this.remote;
    }

    /**
     * Audio codec used in call.
     *
     * @return string representation of audio codec used in call.
     */
    public String getCodec() {
        return this.codec;
    }

    public void setCodec(String codec) {
        this.codec = codec;
    }

    @Override
    public String toString() {
        return "AudioMediaStats{" +
                "local=" + local +
                ", remote=" + remote +
                ", codec=" + codec +
                '}';
    }
}
