/*
 * Role with no fields: getType always returns AUDITOR, and all instances are equal.
 */
package com.brarotro.webrtc.sdk.api.model.role;

import lombok.EqualsAndHashCode;

/** Auditor role. */
@EqualsAndHashCode(callSuper = false)
public class AuditorRole extends Role {

    @Override
    public RoleType getType() {
        return RoleType.AUDITOR;
    }
}
