/*
 * Holds the inputs for an application call: an access token, an Android Context, a calls
 * configuration id and an optional event listener. The constructor rejects a null token, context
 * or id before assigning any field, so the non-null getters hold; the listener may be null and is
 * returned exactly as given.
 */
package com.brarotro.webrtc.sdk.api.request;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brarotro.webrtc.sdk.api.event.listener.ApplicationCallEventListener;

import java.util.Objects;

public class CallApplicationRequest {

    @NonNull
    private final String token;

    @NonNull
    private final Context context;

    @NonNull
    private final String callsConfigurationId;

    @Nullable
    private final ApplicationCallEventListener applicationCallEventListener;


    public CallApplicationRequest(
            @NonNull String token,
            @NonNull Context context,
            @NonNull String callsConfigurationId,
            @Nullable ApplicationCallEventListener applicationCallEventListener
    ) {
        // Each check throws a NullPointerException naming the failing parameter, in the order
        // token, context, id; the listener is never checked.
        Objects.requireNonNull(token, "Parameter 'token' cannot be null");
        Objects.requireNonNull(context, "Parameter 'context' cannot be null");
        Objects.requireNonNull(callsConfigurationId, "Parameter 'callsConfigurationId' cannot be null");
        this.token = token;
        this.context = context;
        this.callsConfigurationId = callsConfigurationId;
        this.applicationCallEventListener = applicationCallEventListener;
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
    public String getCallsConfigurationId() {
        return callsConfigurationId;
    }

    @Nullable
    public ApplicationCallEventListener getApplicationCallEventListener() {
        return applicationCallEventListener;
    }
}
