package com.brarotro.webrtc.sdk.impl.event.rtc;

import com.brarotro.webrtc.sdk.api.model.ErrorCode;

import lombok.Data;

/**
 * Local hangup or error that ends the active call.
 */
@Data
public class RTCDisconnectEvent {
    private final ErrorCode errorCode;
}
