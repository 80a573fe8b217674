/*
 * Pairs a call request's token, context and destination, which go to BasicCallRequest, with a
 * WebRTC call event listener that is then exposed read-only.
 */
package com.brarotro.webrtc.sdk.api.call;

import android.content.Context;

import androidx.annotation.NonNull;

import com.brarotro.webrtc.sdk.api.event.WebrtcCallEventListener;

public class CallWebrtcRequest extends BasicCallRequest {

    /**
     * Final and assigned only in the constructor, so a request keeps the same listener for its
     * whole lifetime.
     */
    @NonNull
    private final WebrtcCallEventListener webrtcCallEventListener;

    public CallWebrtcRequest(@NonNull final String token, @NonNull final Context context,
                             @NonNull final String destination, @NonNull final WebrtcCallEventListener webrtcCallEventListener) {
        super(token, context, destination);
        this.webrtcCallEventListener = webrtcCallEventListener;
    }

    @NonNull
    public WebrtcCallEventListener getWebrtcCallEventListener() {
        return this.webrtcCallEventListener;
    }
}
