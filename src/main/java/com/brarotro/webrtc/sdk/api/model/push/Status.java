package com.brarotro.webrtc.sdk.api.model.push;

/** Outcome of a push notification request. */
public enum Status {
    SUCCESS, ERROR
}
