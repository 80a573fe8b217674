/*
 * Role with no fields: getType always returns DEFAULT, and all instances are equal.
 */
package com.brarotro.webrtc.sdk.api.model.role;

import lombok.EqualsAndHashCode;

/** Default role. */
@EqualsAndHashCode(callSuper = false)
public class DefaultRole extends Role {

    @Override
    public RoleType getType() {
        return RoleType.DEFAULT;
    }
}
