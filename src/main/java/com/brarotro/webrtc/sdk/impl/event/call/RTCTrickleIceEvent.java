package com.brarotro.webrtc.sdk.impl.event.call;

import lombok.Data;
import lombok.experimental.Accessors;
import org.webrtc.IceCandidate;

/**
 * RTC event for ICE candidate trickling.
 */
@Data
@Accessors(chain = true)
public class RTCTrickleIceEvent {

    /**
     * True if ICE candidate trickling should stop, false otherwise.
     */
    private boolean completed;

    private IceCandidate candidate;

    /**
     * Marks the end of trickling: completed is true and there is no candidate.
     */
    public RTCTrickleIceEvent() {
        this.completed = true;
        this.candidate = null;
    }

    /**
     * Carries one candidate; a null argument still yields completed false.
     */
    public RTCTrickleIceEvent(IceCandidate candidate) {
        this.completed = false;
        this.candidate = candidate;
    }
}
