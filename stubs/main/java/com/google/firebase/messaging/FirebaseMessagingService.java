// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging), for running the SDK on the JVM.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public FirebaseMessagingService() {
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {
    }
}
