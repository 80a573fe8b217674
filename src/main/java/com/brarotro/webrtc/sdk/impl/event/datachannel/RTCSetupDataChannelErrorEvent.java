/*
 * Carries one final ErrorCode; Lombok's @Data generates the constructor, getter and equality.
 */
package com.brarotro.webrtc.sdk.impl.event.datachannel;

import com.brarotro.webrtc.sdk.api.model.ErrorCode;

import lombok.Data;

@Data
public class RTCSetupDataChannelErrorEvent {
    private final ErrorCode errorCode;
}
