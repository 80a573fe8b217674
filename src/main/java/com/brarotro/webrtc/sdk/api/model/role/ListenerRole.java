package com.brarotro.webrtc.sdk.api.model.role;

/** Listener role. */
public class ListenerRole extends Role {

    @Override
    public RoleType getType() {
        return RoleType.LISTENER;
    }
}
