/*
 * Extends the shared call request with a required 'from' value and an optional Viber call event
 * listener.
 */
package com.brarotro.webrtc.sdk.api.request;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brarotro.webrtc.sdk.api.event.listener.ViberCallEventListener;

import java.util.Objects;

public class CallViberRequest extends CallRequest {

    @Nullable
    private final ViberCallEventListener viberCallEventListener;

    @NonNull
    private final String from;


    public CallViberRequest(
            @NonNull String token,
            @NonNull Context context,
            @NonNull String from,
            @NonNull String destination,
            @Nullable ViberCallEventListener viberCallEventListener
    ) {
        // Token, context and destination are checked in the superclass before 'from' is checked
        // here, so when several are null the first in that order is reported; with both token and
        // from null, the message names 'token'.
        super(token, context, destination);
        Objects.requireNonNull(from, "Parameter 'from' cannot be null");
        this.viberCallEventListener = viberCallEventListener;
        this.from = from;
    }

    @Nullable
    public ViberCallEventListener getViberCallEventListener() {
        return viberCallEventListener;
    }

    @NonNull
    public String getFrom() {
        return from;
    }
}
