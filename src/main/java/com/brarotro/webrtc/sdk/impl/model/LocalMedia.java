package com.brarotro.webrtc.sdk.impl.model;

import org.webrtc.RtpTransceiver;

import lombok.Getter;
import lombok.Setter;

/**
 * A local media kind: whether it is on and the transceiver that carries it (null until set).
 */
@Getter
@Setter
public class LocalMedia {
    private boolean active;
    private RtpTransceiver transceiver;

    public LocalMedia(boolean active) {
        this.active = active;
    }
}
