package com.brarotro.webrtc.sdk.api.model.role;

/** Type of a participant role. */
public enum RoleType {
    DEFAULT, MONITOR, LISTENER, AUDITOR, ADVISOR
}
