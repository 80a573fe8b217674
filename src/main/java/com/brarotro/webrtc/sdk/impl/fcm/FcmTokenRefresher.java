package com.brarotro.webrtc.sdk.impl.fcm;

import com.brarotro.webrtc.sdk.impl.push.PushRegistrationService;
import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Class responsible for Firebase device token registration refreshing.
 */
public class FcmTokenRefresher extends FirebaseMessagingService {

    /**
     * Called when a new registration token is generated.
     *
     * @param remoteToken The new registration token.
     */
    @Override
    public void onNewToken(String remoteToken) {
        // Firebase calls this when the token rotates. The server registration is then moved to the
        // new token on the backend thread.
        PushRegistrationService.updatePushRegistration(getApplicationContext(), remoteToken);
    }
}
