package com.brarotro.webrtc.sdk.api.event.call;

import com.brarotro.webrtc.sdk.api.model.ErrorCode;

/** Event received when the local participant left the conference. */
public class ConferenceLeftEvent {

    private final ErrorCode errorCode;

    public ConferenceLeftEvent(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
