package com.brarotro.webrtc.sdk.api.model.role;

import java.util.List;

import lombok.EqualsAndHashCode;

/** Advisor role, holding the call IDs of the participants it advises. */
@EqualsAndHashCode(callSuper = false)
public class AdvisorRole extends Role {

    private final List<String> advise;

    public AdvisorRole(List<String> advise) {
        this.advise = advise;
    }

    @Override
    public RoleType getType() {
        return RoleType.ADVISOR;
    }

    public List<String> getAdvise() {
        return advise;
    }
}
