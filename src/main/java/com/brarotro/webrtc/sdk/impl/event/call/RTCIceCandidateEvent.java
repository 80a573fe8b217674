package com.brarotro.webrtc.sdk.impl.event.call;

import org.webrtc.IceCandidate;

import lombok.Data;

/**
 * A null candidate marks the end of local gathering; the type (publisher/subscriber) may be
 * null.
 */
@Data
public class RTCIceCandidateEvent {
    private final IceCandidate candidate;
    private final String action;
    private final String type;
}
