package com.brarotro.webrtc.sdk.api.model.role;

/** Default role. */
public class DefaultRole extends Role {

    @Override
    public RoleType getType() {
        return RoleType.DEFAULT;
    }
}
