/*
 * Carries one final Endpoint; Lombok's @Data generates the constructor, getter and equality.
 */
package com.brarotro.webrtc.sdk.impl.event.call;

import com.brarotro.webrtc.sdk.api.model.endpoint.Endpoint;

import lombok.Data;

@Data
public class RTCParticipantStartedTalkingEvent {
    private final Endpoint endpoint;
}
