package com.brarotro.webrtc.sdk.impl.model;

/**
 * Call flow sent as the internal custom data "type".
 */
public enum FlowType {
    WEBRTC,
    PHONE_NUMBER,
    ROOM
}
