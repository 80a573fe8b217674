/*
 * Extends the shared token, context and destination with an optional WebRTC call event listener,
 * which the getter returns as given, possibly null.
 */
package com.brarotro.webrtc.sdk.api.request;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brarotro.webrtc.sdk.api.event.listener.WebrtcCallEventListener;

public class CallWebrtcRequest extends CallRequest {

    @Nullable
    private final WebrtcCallEventListener webrtcCallEventListener;

    public CallWebrtcRequest(
            @NonNull String token,
            @NonNull Context context,
            @NonNull String destination,
            @Nullable WebrtcCallEventListener webrtcCallEventListener
    ) {
        // The superclass runs the null checks on token, context and destination before the
        // listener, which may be null, is stored.
        super(token, context, destination);
        this.webrtcCallEventListener = webrtcCallEventListener;
    }

    @Nullable
    public WebrtcCallEventListener getWebrtcCallEventListener() {
        return webrtcCallEventListener;
    }
}
