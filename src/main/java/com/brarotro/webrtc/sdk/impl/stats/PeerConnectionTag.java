package com.brarotro.webrtc.sdk.impl.stats;

/**
 * Purpose of a peer connection; the value names its stats monitor and log entries.
 */
public enum PeerConnectionTag {
    AUDIO("audio"),
    VIDEO_PUBLISHER("video_publisher"),
    VIDEO_SUBSCRIBER("video_subscriber");

    private final String value;

    PeerConnectionTag(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
