/*
 * Base holder for the token, Android Context and destination shared by the phone, Viber and WebRTC
 * call requests; each subclass adds its own listener, and all three fields are final and set once
 * here.
 */
package com.brarotro.webrtc.sdk.api.request;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.Objects;

public class CallRequest {

    @NonNull
    private final String token;

    @NonNull
    private final Context context;

    @NonNull
    private final String destination;


    /**
     * Protected, so instances come only through subclasses; every argument is null-checked before
     * any field is assigned, and the exception message names the offending parameter.
     */
    protected CallRequest(@NonNull String token, @NonNull Context context, @NonNull String destination) {
        Objects.requireNonNull(token, "Parameter 'token' cannot be null");
        Objects.requireNonNull(context, "Parameter 'context' cannot be null");
        Objects.requireNonNull(destination, "Parameter 'destination' cannot be null");
        this.token = token;
        this.context = context;
        this.destination = destination;
    }

    @NonNull
    public String getToken() {
        return token;
    }

    @NonNull
    public Context getContext() {
        return context;
    }

    @NonNull
    public String getDestination() {
        return destination;
    }


}
