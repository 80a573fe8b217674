package com.brarotro.webrtc.sdk.api.call;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brarotro.webrtc.sdk.api.options.ApplicationCallOptions;
import com.brarotro.webrtc.sdk.api.options.DeclineOptions;

/**
 * Incoming application call.
 */
public interface IncomingApplicationCall extends ApplicationCall {

    @NonNull
    String from();

    /**
     * Caller's UI representation (usually name)
     * @return caller's name
     */
    @Nullable
    String fromDisplayName();

    /**
     * Accepts the call and notifies the caller of the acceptance
     */
    void accept();

    /**
     * Accepts the call with applied the call options
     * @param options options object
     */
    void accept(@NonNull ApplicationCallOptions options);

    /**
     * Ignore the incoming call request.
     * Application call was not accepted.
     */
    void decline();

    /**
     * Ignore the incoming call request.
     * Application call was not accepted.
     *
     * @param options an extra option for applying custom headers for declined call event
     */
    void decline(@NonNull DeclineOptions options);
}
