/*
 * Checked exception whose message is the error code's description, which keeps getMessage and
 * getErrorCode consistent.
 */
package com.brarotro.webrtc.sdk.api.exception;

import com.brarotro.webrtc.sdk.api.model.ErrorCode;

/** Thrown when a call action fails; carries the {@link ErrorCode}. */
public class ActionFailedException extends Exception {

    private final ErrorCode errorCode;

    public ActionFailedException(ErrorCode errorCode) {
        // A null error code throws NullPointerException here, because getDescription is called
        // before the field is set.
        super(errorCode.getDescription());
        this.errorCode = errorCode;
    }

    public ActionFailedException(ErrorCode errorCode, Exception cause) {
        super(errorCode.getDescription(), cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
