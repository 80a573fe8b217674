package com.brarotro.webrtc.sdk.impl.event.call;

import lombok.Data;

/**
 * ICE of a peer connection reached CONNECTED. The audio connection is the one that is neither
 * video nor data channel.
 */
@Data
public class RTCIceConnectedEvent {
    private final boolean video;
    private final boolean dataChannel;
    private final String type;

    public boolean isAudio() {
        return !video && !dataChannel;
    }
}
