/*
 * Pairs an id with a session description; Lombok generates the constructor, getters and equality.
 */
package com.brarotro.webrtc.sdk.impl.event.datachannel;

import org.webrtc.SessionDescription;

import lombok.Data;

@Data
public class RTCSetupDataChannelEvent {
    private final String id;
    private final SessionDescription sessionDescription;
}
