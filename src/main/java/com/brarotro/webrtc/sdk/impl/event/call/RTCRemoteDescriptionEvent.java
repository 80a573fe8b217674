/*
 * Pairs a session description with an early-media flag; Lombok generates the constructor, getters
 * and equality.
 */
package com.brarotro.webrtc.sdk.impl.event.call;

import org.webrtc.SessionDescription;

import lombok.Data;

@Data
public class RTCRemoteDescriptionEvent {
    private final SessionDescription sessionDescription;
    private final boolean earlyMedia;
}
