package com.brarotro.webrtc.sdk.api.event.call;

import com.brarotro.webrtc.sdk.api.model.role.Role;

/** Event received when the local participant's role changed. */
public class RoleChangedEvent {

    private final Role role;

    public RoleChangedEvent(Role role) {
        this.role = role;
    }

    public Role getRole() {
        return role;
    }
}
