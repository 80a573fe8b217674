/*
 * JSON body pairing the previous device token with the new one. The old token may be null, and
 * Gson then omits it by default.
 */
package com.brarotro.webrtc.sdk.impl.push;

public class UpdatePushRegistrationRequest {

    private final String oldDeviceToken;
    private final String newDeviceToken;

    public UpdatePushRegistrationRequest(String oldDeviceToken, String newDeviceToken) {
        this.oldDeviceToken = oldDeviceToken;
        this.newDeviceToken = newDeviceToken;
    }

    public String getOldDeviceToken() {
        return oldDeviceToken;
    }

    public String getNewDeviceToken() {
        return newDeviceToken;
    }
}
