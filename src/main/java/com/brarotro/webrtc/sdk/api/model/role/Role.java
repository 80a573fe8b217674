package com.brarotro.webrtc.sdk.api.model.role;

/** Role of a participant in a call. */
public abstract class Role {

    public abstract RoleType getType();
}
