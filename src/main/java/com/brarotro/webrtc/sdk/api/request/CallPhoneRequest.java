/*
 * Adds an optional phone call event listener to the token, context and destination kept by
 * CallRequest.
 */
package com.brarotro.webrtc.sdk.api.request;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brarotro.webrtc.sdk.api.event.listener.PhoneCallEventListener;

public class CallPhoneRequest extends CallRequest {

    @Nullable
    private final PhoneCallEventListener phoneCallEventListener;


    public CallPhoneRequest(
            @NonNull String token,
            @NonNull Context context,
            @NonNull String destination,
            @Nullable PhoneCallEventListener phoneCallEventListener
    ) {
        // The superclass null-checks token, context and destination first, so a null there throws
        // before the listener, which may itself be null, is stored.
        super(token, context, destination);
        this.phoneCallEventListener = phoneCallEventListener;
    }

    @Nullable
    public PhoneCallEventListener getPhoneCallEventListener() {
        return phoneCallEventListener;
    }
}
