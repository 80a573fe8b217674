/*
 * Firebase calls onNewToken when the device's messaging token changes, and the new token goes
 * straight to updatePushRegistration.
 */
package com.brarotro.webrtc.sdk.impl.push;

import com.google.firebase.messaging.FirebaseMessagingService;

public class FcmTokenRefresher extends FirebaseMessagingService {

    @Override
    public void onNewToken(String newToken) {
        PushRegistrationService.updatePushRegistration(getApplicationContext(), newToken);
    }
}
