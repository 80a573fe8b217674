/*
 * Server reply to a delete. unregistered can be null, and isTokenUnregistered treats null as not
 * removed.
 */
package com.brarotro.webrtc.sdk.impl.push;

public class DeletePushRegistrationResponse {

    private final Boolean unregistered;

    public DeletePushRegistrationResponse(Boolean unregistered) {
        this.unregistered = unregistered;
    }

    Boolean getUnregistered() {
        return unregistered;
    }
}
