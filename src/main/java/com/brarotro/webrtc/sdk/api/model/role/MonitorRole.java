package com.brarotro.webrtc.sdk.api.model.role;

/** Monitor role. */
public class MonitorRole extends Role {

    @Override
    public RoleType getType() {
        return RoleType.MONITOR;
    }
}
