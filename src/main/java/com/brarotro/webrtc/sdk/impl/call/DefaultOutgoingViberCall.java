/*
 * Sets up an outgoing call to a ViberEndpoint in the same way as the phone variant. The source is
 * read from the access token, the superclass stores the viber listener and options, and an
 * application call placed through the supplied client is kept in applicationCall. Events from that
 * application call reach this call's listener through the relay built by
 * getApplicationCallEventListener. The internal custom data marks the call with viber=true on the
 * phone-number flow and takes the caller id from the request. It carries no machine-detection
 * settings.
 */
package com.brarotro.webrtc.sdk.impl.call;

import com.brarotro.webrtc.sdk.api.BrarotroRTC;
import com.brarotro.webrtc.sdk.api.call.Call;
import com.brarotro.webrtc.sdk.api.call.ViberCall;
import com.brarotro.webrtc.sdk.api.exception.IllegalStatusException;
import com.brarotro.webrtc.sdk.api.exception.MissingPermissionsException;
import com.brarotro.webrtc.sdk.api.model.endpoint.Endpoint;
import com.brarotro.webrtc.sdk.api.model.endpoint.ViberEndpoint;
import com.brarotro.webrtc.sdk.api.model.endpoint.WebrtcEndpoint;
import com.brarotro.webrtc.sdk.api.options.ApplicationCallOptions;
import com.brarotro.webrtc.sdk.api.options.InternalApplicationCallOptions;
import com.brarotro.webrtc.sdk.api.options.ViberCallOptions;
import com.brarotro.webrtc.sdk.api.request.CallApplicationRequest;
import com.brarotro.webrtc.sdk.api.request.CallViberRequest;
import com.brarotro.webrtc.sdk.impl.model.FlowType;
import com.brarotro.webrtc.sdk.impl.util.AccessToken;
import com.brarotro.webrtc.sdk.impl.util.CallOptionsUtil;
import com.brarotro.webrtc.sdk.impl.util.ValidationUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Class represents default outgoing viber call.
 */
public class DefaultOutgoingViberCall extends DefaultViberCall implements ViberCall, Call {

    /**
     * The static helpers feed super, which must run first. The relay listener is created before
     * callApplication, so the application call reports to this object from the start. A validation
     * failure in getCallOptions throws before any application call is placed.
     */
    public DefaultOutgoingViberCall(BrarotroRTC brarotroRTC, CallViberRequest callViberRequest, ViberCallOptions callOptions) throws IllegalStatusException, MissingPermissionsException {
        super(callViberRequest.getViberCallEventListener(), callOptions, getSource(callViberRequest), getDestination(callViberRequest));
        CallApplicationRequest callApplicationRequest = new CallApplicationRequest(callViberRequest.getToken(), callViberRequest.getContext(), callViberRequest.getDestination(), getApplicationCallEventListener());
        ApplicationCallOptions applicationCallOptions = getCallOptions(callViberRequest, callOptions);
        applicationCall = brarotroRTC.callApplication(callApplicationRequest, applicationCallOptions);
    }

    private static ViberEndpoint getDestination(CallViberRequest callViberRequest) {
        return new ViberEndpoint(callViberRequest.getDestination());
    }

    private static WebrtcEndpoint getSource(CallViberRequest callViberRequest) {
        // Source is extracted from the access token
        AccessToken accessToken = new AccessToken(callViberRequest.getToken());
        return new WebrtcEndpoint(accessToken.getIdentity(), accessToken.getDisplayName());
    }

    /**
     * An outgoing call's counterpart is the destination it was placed to.
     */
    @Override
    public Endpoint counterpart() {
        return destination();
    }

    private ApplicationCallOptions getCallOptions(CallViberRequest callViberRequest, ViberCallOptions callOptions) throws IllegalStatusException {
        // Application call specific options
        return new InternalApplicationCallOptions(ApplicationCallOptions.builder()
                .audio(callOptions.isAudio())
                .audioOptions(callOptions.getAudioOptions())
                .customData(getCustomData(callOptions.getCustomData()))
                .build(), getInternalCustomData(callViberRequest, callOptions)
        );
    }

    /**
     * Returns the map as given. Validation runs only for a non-empty map, so a null map passes to
     * the builder untouched.
     */
    private Map<String, String> getCustomData(Map<String, String> customData) throws IllegalStatusException {
        if (customData != null && !customData.isEmpty()) {
            // Custom data should be validated
            ValidationUtil.validateCustomData(customData);
        }
        return customData;
    }

    /**
     * For destination "123", from "456" and no recording options, the result holds five entries:
     * to=123, from=456, viber=true, type=PHONE_NUMBER and withDialog=true.
     */
    private Map<String, String> getInternalCustomData(CallViberRequest callViberRequest, ViberCallOptions callOptions) {
        Map<String, String> internalCustomData = new HashMap<>();
        internalCustomData.put("to", callViberRequest.getDestination());
        // Unlike the phone call, from is read from the request rather than the options. It is put
        // without a null check, so a missing value becomes an entry with a null value.
        internalCustomData.put("from", callViberRequest.getFrom());
        // Marks the call as a viber call
        internalCustomData.put("viber", Boolean.TRUE.toString());
        // Viber calls use the phone number flow
        internalCustomData.put("type", FlowType.PHONE_NUMBER.name());
        internalCustomData.put("withDialog", Boolean.TRUE.toString());
        // Recording settings are added only when the helper yields a non-null string.
        String recordingOptions = CallOptionsUtil.getRecordingOptions(callOptions.getRecordingOptions());
        if (recordingOptions != null) {
            internalCustomData.put("recordingOptions", recordingOptions);
        }
        return internalCustomData;
    }
}
