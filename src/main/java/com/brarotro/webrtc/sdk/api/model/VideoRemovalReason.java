package com.brarotro.webrtc.sdk.api.model;

/** Reason why a local video was removed. */
public enum VideoRemovalReason {
    USER_REQUEST, ROLE_CHANGED, ACTIVE_PRESENTER_CHANGED
}
