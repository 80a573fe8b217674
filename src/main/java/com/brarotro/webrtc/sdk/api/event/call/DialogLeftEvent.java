package com.brarotro.webrtc.sdk.api.event.call;

import com.brarotro.webrtc.sdk.api.model.ErrorCode;

/** Event received when the local participant left the dialog. */
public class DialogLeftEvent {

    private final ErrorCode errorCode;

    public DialogLeftEvent(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
