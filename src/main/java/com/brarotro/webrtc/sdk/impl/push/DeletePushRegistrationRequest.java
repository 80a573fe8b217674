/*
 * Has one field, the device token, set once by the constructor.
 */
package com.brarotro.webrtc.sdk.impl.push;

/**
 * Body for the unregister call.
 */
public class DeletePushRegistrationRequest {

    private final String deviceToken;

    public DeletePushRegistrationRequest(String deviceToken) {
        this.deviceToken = deviceToken;
    }
}
