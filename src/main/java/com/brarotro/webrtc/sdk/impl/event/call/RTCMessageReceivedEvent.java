/*
 * Carries one final message string; Lombok's @Data generates the constructor, getter and equality.
 */
package com.brarotro.webrtc.sdk.impl.event.call;

import lombok.Data;

@Data
public class RTCMessageReceivedEvent {
    private final String message;
}
