package com.brarotro.webrtc.sdk.api.call.stats.video;

/**
 * Represents video specific statistics used during a call.
 * Local and remote video statistics are nested in this class and are available via {@link #getLocal()} and {@link #getRemote()} respectively.
 */
public class VideoMediaStats {

    /**
     * Final and created in the constructor, so getLocal and getRemote always return the same
     * non-null instances, filled in place.
     */
    private final VideoLocalMediaStats local;
    private final VideoRemoteMediaStats remote;
    /**
     * Stays "unknown" until setCodec is called.
     */
    private String codec = "unknown";

    public VideoMediaStats() {
        this.local = new VideoLocalMediaStats();
        this.remote = new VideoRemoteMediaStats();
    }

    /**
     * Local video statistics.
     *
     * @return local video media statistics
     */
    public VideoLocalMediaStats getLocal() {
        return local;
    }

    /**
     * Remote video statistics.
     *
     * @return remote video media statistics
     */
    public VideoRemoteMediaStats getRemote() {
        return remote;
    }

    /**
     * Video codec used during video call setup
     *
     * @return video codec, for example <b>VP8</b>.
     */
    public String getCodec() {
        return codec;
    }

    public void setCodec(String codec) {
        this.codec = codec;
    }

    @Override
    public String toString() {
        return "VideoMediaStats{" +
                "local=" + local +
                ", remote=" + remote +
                ", codec='" + codec + '\'' +
                '}';
    }

}
