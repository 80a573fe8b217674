package com.brarotro.webrtc.sdk.api.model;

/** Status of a call. */
public enum CallStatus {
    INITIALIZED, RINGING, ESTABLISHED, FINISHING, FINISHED
}
