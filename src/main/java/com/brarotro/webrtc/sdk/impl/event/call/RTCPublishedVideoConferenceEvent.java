/*
 * Carries one final SessionDescription; Lombok's @Data generates the constructor, getter and
 * equality.
 */
package com.brarotro.webrtc.sdk.impl.event.call;

import org.webrtc.SessionDescription;

import lombok.Data;

@Data
public class RTCPublishedVideoConferenceEvent {
    private final SessionDescription description;
}
