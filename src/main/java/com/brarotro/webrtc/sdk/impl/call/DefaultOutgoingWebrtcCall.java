/*
 * Sets up an outgoing call to another WebRTC identity, with a WebrtcEndpoint as both source and
 * destination. The source carries the identity and display name from the access token; the
 * destination gets only the requested identity. The constructor passes the webrtc listener and
 * options to DefaultWebrtcCall, then places an application call through the supplied client with
 * the relay listener and options built here, and stores it in applicationCall. Compared with the
 * phone and viber variants, the options also carry video, video options, data channel and
 * auto-reconnect, and the internal map marks the WEBRTC flow.
 */
package com.brarotro.webrtc.sdk.impl.call;

import com.brarotro.webrtc.sdk.api.BrarotroRTC;
import com.brarotro.webrtc.sdk.api.call.WebrtcCall;
import com.brarotro.webrtc.sdk.api.exception.IllegalStatusException;
import com.brarotro.webrtc.sdk.api.exception.MissingPermissionsException;
import com.brarotro.webrtc.sdk.api.model.endpoint.Endpoint;
import com.brarotro.webrtc.sdk.api.model.endpoint.WebrtcEndpoint;
import com.brarotro.webrtc.sdk.api.options.ApplicationCallOptions;
import com.brarotro.webrtc.sdk.api.options.InternalApplicationCallOptions;
import com.brarotro.webrtc.sdk.api.options.WebrtcCallOptions;
import com.brarotro.webrtc.sdk.api.request.CallApplicationRequest;
import com.brarotro.webrtc.sdk.api.request.CallWebrtcRequest;
import com.brarotro.webrtc.sdk.impl.model.FlowType;
import com.brarotro.webrtc.sdk.impl.util.AccessToken;
import com.brarotro.webrtc.sdk.impl.util.CallOptionsUtil;
import com.brarotro.webrtc.sdk.impl.util.ValidationUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Class represents default outgoing webrtc call.
 */
public class DefaultOutgoingWebrtcCall extends DefaultWebrtcCall implements WebrtcCall {

    /**
     * Custom data is validated inside getCallOptions, after super but before callApplication.
     * Invalid custom data therefore aborts construction without callApplication ever being called.
     */
    public DefaultOutgoingWebrtcCall(BrarotroRTC brarotroRTC, CallWebrtcRequest callWebrtcRequest, WebrtcCallOptions callOptions) throws IllegalStatusException, MissingPermissionsException {
        super(callWebrtcRequest.getWebrtcCallEventListener(), callOptions, getSource(callWebrtcRequest), getDestination(callWebrtcRequest));
        CallApplicationRequest callApplicationRequest = new CallApplicationRequest(callWebrtcRequest.getToken(), callWebrtcRequest.getContext(), callWebrtcRequest.getDestination(), getApplicationCallEventListener());
        ApplicationCallOptions applicationCallOptions = getCallOptions(callWebrtcRequest, callOptions);
        applicationCall = brarotroRTC.callApplication(callApplicationRequest, applicationCallOptions);
    }

    /**
     * Built from the identity string alone, whereas the source also gets a display name from the
     * token.
     */
    private static WebrtcEndpoint getDestination(CallWebrtcRequest callWebrtcRequest) {
        return new WebrtcEndpoint(callWebrtcRequest.getDestination());
    }

    private static WebrtcEndpoint getSource(CallWebrtcRequest callWebrtcRequest) {
        // Source is extracted from the access token
        AccessToken accessToken = new AccessToken(callWebrtcRequest.getToken());
        return new WebrtcEndpoint(accessToken.getIdentity(), accessToken.getDisplayName());
    }

    /**
     * The counterpart of an outgoing call is the identity it was placed to.
     */
    @Override
    public Endpoint counterpart() {
        return destination();
    }

    /**
     * The builder's video flag and the internal isVideo key both come from callOptions.isVideo().
     * The data-channel and auto-reconnect flags are passed only here and never appear in the
     * internal map.
     */
    private ApplicationCallOptions getCallOptions(CallWebrtcRequest callWebrtcRequest, WebrtcCallOptions callOptions) throws IllegalStatusException {
        // Application call specific options
        return new InternalApplicationCallOptions(ApplicationCallOptions.builder()
                .audio(callOptions.isAudio())
                .audioOptions(callOptions.getAudioOptions())
                .video(callOptions.isVideo())
                .videoOptions(callOptions.getVideoOptions())
                .customData(getCustomData(callOptions.getCustomData()))
                .dataChannel(callOptions.isDataChannel())
                .autoReconnect(callOptions.isAutoReconnect())
                .build(), getInternalCustomData(callWebrtcRequest, callOptions)
        );
    }

    /**
     * Null or empty custom data bypasses validation and is returned as it is.
     */
    private Map<String, String> getCustomData(Map<String, String> customData) throws IllegalStatusException {
        if (customData != null && !customData.isEmpty()) {
            // Custom data should be validated
            ValidationUtil.validateCustomData(customData);
        }
        return customData;
    }

    /**
     * For destination "user1", audio only and no recording options, the map holds to=user1,
     * type=WEBRTC and withDialog=true. Turning video on adds isVideo=true as a fourth entry.
     */
    private Map<String, String> getInternalCustomData(CallWebrtcRequest callWebrtcRequest, WebrtcCallOptions callOptions) {
        Map<String, String> internalCustomData = new HashMap<>();
        internalCustomData.put("to", callWebrtcRequest.getDestination());
        internalCustomData.put("type", FlowType.WEBRTC.name());
        internalCustomData.put("withDialog", Boolean.TRUE.toString());

        // An audio-only call leaves out the isVideo key instead of sending "false".
        if (callOptions.isVideo()) {
            internalCustomData.put("isVideo", "true");
        }

        String recordingOptionsJSON = CallOptionsUtil.getRecordingOptions(callOptions.getRecordingOptions());
        if (recordingOptionsJSON != null) {
            internalCustomData.put("recordingOptions", recordingOptionsJSON);
        }
        return internalCustomData;
    }
}
