package com.brarotro.webrtc.sdk.api.model;

/** How an incoming call is declined. */
public enum DeclineType {
    DECLINE
}
