package com.brarotro.webrtc.sdk.api.event.call;

/** Event received when machine detection failed, with the reason. */
public class MachineDetectionFailedEvent {

    private final String reason;

    public MachineDetectionFailedEvent(String reason) {
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }
}
