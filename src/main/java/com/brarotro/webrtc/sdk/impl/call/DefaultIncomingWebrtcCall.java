/*
 * Presents an incoming call as a WebRTC call by building a DefaultIncomingApplicationCall in its
 * constructor and forwarding accept, decline and the caller's offer to it. The WebRTC options are
 * kept locally and translated field by field into application call options. Inherited methods act
 * on the wrapped call through applicationCall.
 */
package com.brarotro.webrtc.sdk.impl.call;

import android.content.Context;

import androidx.annotation.NonNull;

import com.brarotro.webrtc.sdk.api.call.IncomingWebrtcCall;
import com.brarotro.webrtc.sdk.api.model.ApplicationProperties;
import com.brarotro.webrtc.sdk.api.model.CallStatus;
import com.brarotro.webrtc.sdk.api.model.endpoint.Endpoint;
import com.brarotro.webrtc.sdk.api.model.endpoint.WebrtcEndpoint;
import com.brarotro.webrtc.sdk.api.options.ApplicationCallOptions;
import com.brarotro.webrtc.sdk.api.options.DeclineOptions;
import com.brarotro.webrtc.sdk.api.options.WebrtcCallOptions;
import com.brarotro.webrtc.sdk.impl.gateway.Gateway;
import com.brarotro.webrtc.sdk.impl.util.AccessToken;

import org.greenrobot.eventbus.EventBus;
import org.webrtc.SessionDescription;

/**
 * Incoming WebRTC call over an incoming application call. The caller is the source and the
 * counterpart; this device's identity, read from the token, is the destination.
 */
public class DefaultIncomingWebrtcCall extends DefaultWebrtcCall implements IncomingWebrtcCall {

    @NonNull
    private final DefaultIncomingApplicationCall incomingApplicationCall;
    /**
     * Whether the caller announced video; reported as remote camera video while ringing.
     */
    private final boolean hasRemoteVideo;

    /**
     * The destination is built from the token inside the super call, and the wrapped call reads
     * destination.identifier(), so it can only be created after super returns. Its event listener
     * is set before it is stored as applicationCall.
     */
    public DefaultIncomingWebrtcCall(Gateway gateway, EventBus eventBus, Context context, String callId, String from, String fromDisplayName, String token, boolean hasRemoteVideo) {
        super(new WebrtcEndpoint(from, fromDisplayName), getDestination(token));
        this.hasRemoteVideo = hasRemoteVideo;
        incomingApplicationCall = new DefaultIncomingApplicationCall(gateway, eventBus, context, callId, from, fromDisplayName,
                destination.identifier(), ApplicationProperties.WEBRTC_CALLS_CONFIGURATION_ID.getValue());
        incomingApplicationCall.setEventListener(getApplicationCallEventListener());
        applicationCall = incomingApplicationCall;
    }

    private static WebrtcEndpoint getDestination(String token) {
        AccessToken accessToken = new AccessToken(token);
        return new WebrtcEndpoint(accessToken.getIdentity(), accessToken.getDisplayName());
    }

    @Override
    public Endpoint counterpart() {
        return source();
    }

    @Override
    public boolean hasRemoteCameraVideo() {
        // While the call is ringing nothing has been negotiated, so the flag announced by the
        // caller is reported; after that the inherited answer applies.
        return status() == CallStatus.RINGING ? hasRemoteVideo : super.hasRemoteCameraVideo();
    }

    @Override
    public void accept() {
        accept(options());
    }

    @Override
    public void accept(@NonNull WebrtcCallOptions options) {
        // Stored before forwarding, so these options are kept even when the wrapped call ignores
        // the accept because it was already answered or is no longer ringing.
        callOptions = options;
        // Only these seven fields are copied; every other application call option, such as the
        // platform, keeps its builder default.
        incomingApplicationCall.accept(ApplicationCallOptions.builder()
                .audio(options.isAudio())
                .audioOptions(options.getAudioOptions())
                .video(options.isVideo())
                .videoOptions(options.getVideoOptions())
                .customData(options.getCustomData())
                .dataChannel(options.isDataChannel())
                .autoReconnect(options.isAutoReconnect())
                .build());
    }

    @Override
    public void decline() {
        incomingApplicationCall.decline();
    }

    @Override
    public void decline(@NonNull DeclineOptions options) {
        incomingApplicationCall.decline(options);
    }

    public void setRemoteDescription(@NonNull SessionDescription sessionDescription) {
        incomingApplicationCall.setRemoteDescription(sessionDescription);
    }
}
