package com.brarotro.webrtc.sdk.api.model.role;

/** Auditor role. */
public class AuditorRole extends Role {

    @Override
    public RoleType getType() {
        return RoleType.AUDITOR;
    }
}
