/*
 * Role with no fields: getType always returns MONITOR, and all instances are equal.
 */
package com.brarotro.webrtc.sdk.api.model.role;

import lombok.EqualsAndHashCode;

/** Monitor role. */
@EqualsAndHashCode(callSuper = false)
public class MonitorRole extends Role {

    @Override
    public RoleType getType() {
        return RoleType.MONITOR;
    }
}
