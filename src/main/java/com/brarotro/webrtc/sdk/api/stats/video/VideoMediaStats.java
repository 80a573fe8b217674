package com.brarotro.webrtc.sdk.api.stats.video;

/**
 * Video local and remote statics for active call.
 */
public class VideoMediaStats {

    private final VideoLocalMediaStats local;
    private final VideoRemoteMediaStats remote;
    private String codec;

    /**
     * Codec reads "unknown" until setCodec is called. The getters always return these same local
     * and remote instances, so callers fill them in place.
     */
    public VideoMediaStats() {
        this.codec = "unknown";
        this.local = new VideoLocalMediaStats();
        this.remote = new VideoRemoteMediaStats();
    }

    /**
     * Video local media statistics.
     *
     * @return local media statistics
     */
    public VideoLocalMediaStats getLocal() {
        return this.local;
    }

    /**
     * Video remote media statistics.
     *
     * @return remote media statistics
     */
    public VideoRemoteMediaStats getRemote() {
        return this.remote;
    }

    /**
     * Video codec used in call.
     *
     * @return string representation of video codec used in call.
     */
    public String getCodec() {
        return this.codec;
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
