package com.brarotro.webrtc.sdk.impl.stats;

/**
 * Media carried by a peer connection; the value is the name sent to the server.
 */
public enum MediaType {
    AUDIO("audio"),
    VIDEO("video");

    private final String value;

    MediaType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
