package com.brarotro.webrtc.sdk.impl.event.call;

import com.brarotro.webrtc.sdk.api.model.role.Role;

import lombok.Data;

/**
 * The role is null when the server sent an unknown role type.
 */
@Data
public class RTCRoleChangedEvent {
    private final Role role;
}
