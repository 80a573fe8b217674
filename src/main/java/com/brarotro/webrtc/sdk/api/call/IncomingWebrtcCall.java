package com.brarotro.webrtc.sdk.api.call;

import androidx.annotation.NonNull;

import com.brarotro.webrtc.sdk.api.options.DeclineOptions;
import com.brarotro.webrtc.sdk.api.options.WebrtcCallOptions;

/** Incoming WebRTC call, to be accepted or declined. */
public interface IncomingWebrtcCall extends WebrtcCall {

    /** Accepts the call with default options. */
    void accept();

    /** Accepts the call with the given options. */
    void accept(@NonNull WebrtcCallOptions options);

    /** Declines the call. */
    void decline();

    /** Declines the call with the given options. */
    void decline(@NonNull DeclineOptions options);
}
