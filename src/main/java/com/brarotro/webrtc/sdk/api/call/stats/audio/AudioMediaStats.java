package com.brarotro.webrtc.sdk.api.call.stats.audio;

/**
 * Represents audio specific statistics used during a call.
 * Local and remote audio statistics are nested in this class and are available via {@link #getLocal()} and {@link #getRemote()} respectively.
 */
public class AudioMediaStats {
    /**
     * Final and created in the constructor, so the same local and remote instances are returned on
     * every call and are filled in place.
     */
    private final AudioLocalMediaStats local;
    private final AudioRemoteMediaStats remote;
    /**
     * Stays "unknown" until setCodec is called. setCodec accepts null, which toString prints as
     * null.
     */
    private String codec = "unknown";

    public AudioMediaStats() {
        this.local = new AudioLocalMediaStats();
        this.remote = new AudioRemoteMediaStats();
    }

    /**
     * Local audio specific statistics.
     *
     * @return local audio statistics
     */
    public AudioLocalMediaStats getLocal() {
        return local;
    }

    /**
     * Remote audio specific statistics.
     *
     * @return remote audio statistics
     */
    public AudioRemoteMediaStats getRemote() {
        return remote;
    }

    /**
     * Audio codec used during audio call setup
     *
     * @return audio codec, for example <b>opus</b>.
     */
    public String getCodec() {
        return codec;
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
