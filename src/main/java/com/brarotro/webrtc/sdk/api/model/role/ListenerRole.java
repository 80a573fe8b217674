/*
 * Role with no fields: getType always returns LISTENER, and all instances are equal.
 */
package com.brarotro.webrtc.sdk.api.model.role;

import lombok.EqualsAndHashCode;

/** Listener role. */
@EqualsAndHashCode(callSuper = false)
public class ListenerRole extends Role {

    @Override
    public RoleType getType() {
        return RoleType.LISTENER;
    }
}
