package com.brarotro.webrtc.sdk.impl.event.rtc;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The gateway connection is closed, with the WebSocket close code and reason.
 */
@Data
@AllArgsConstructor
public class RTCDisconnectedEvent {
    /**
     * Code for a connection lost without a close frame (connect error, failed registration).
     */
    private static final int ABNORMAL_CLOSURE = 1006;

    private final int code;
    private final String reason;

    public RTCDisconnectedEvent(String reason) {
        this(ABNORMAL_CLOSURE, reason);
    }
}
