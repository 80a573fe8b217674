/*
 * Sets up an outgoing call to a phone number on top of DefaultPhoneCall. The source is built from
 * the access token and the destination wraps the requested number. An application call is then
 * placed through the supplied client and kept in the inherited applicationCall field. That
 * application call gets its own request with the same token, context and destination, plus the
 * relay listener from getApplicationCallEventListener, so its events reach this call's listener.
 * Its options combine the caller's audio settings and validated custom data with an internal map
 * that marks a phone-number dialog and adds recording, machine-detection and caller-id settings
 * when they are present.
 */
package com.brarotro.webrtc.sdk.impl.call;

import com.brarotro.webrtc.sdk.api.BrarotroRTC;
import com.brarotro.webrtc.sdk.api.call.Call;
import com.brarotro.webrtc.sdk.api.call.PhoneCall;
import com.brarotro.webrtc.sdk.api.exception.IllegalStatusException;
import com.brarotro.webrtc.sdk.api.exception.MissingPermissionsException;
import com.brarotro.webrtc.sdk.api.model.endpoint.Endpoint;
import com.brarotro.webrtc.sdk.api.model.endpoint.PhoneEndpoint;
import com.brarotro.webrtc.sdk.api.model.endpoint.WebrtcEndpoint;
import com.brarotro.webrtc.sdk.api.options.ApplicationCallOptions;
import com.brarotro.webrtc.sdk.api.options.InternalApplicationCallOptions;
import com.brarotro.webrtc.sdk.api.options.PhoneCallOptions;
import com.brarotro.webrtc.sdk.api.request.CallApplicationRequest;
import com.brarotro.webrtc.sdk.api.request.CallPhoneRequest;
import com.brarotro.webrtc.sdk.impl.model.FlowType;
import com.brarotro.webrtc.sdk.impl.util.AccessToken;
import com.brarotro.webrtc.sdk.impl.util.CallOptionsUtil;
import com.brarotro.webrtc.sdk.impl.util.ValidationUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Class represents outgoing phone call.
 */
public class DefaultOutgoingPhoneCall extends DefaultPhoneCall implements PhoneCall, Call {

    /**
     * The super call must come first, which is why source and destination come from static helpers
     * that need no instance. The relay listener and options are built afterwards. If custom-data
     * validation in getCallOptions throws IllegalStatusException, callApplication is never reached
     * and applicationCall stays unset.
     */
    public DefaultOutgoingPhoneCall(BrarotroRTC brarotroRTC, CallPhoneRequest callPhoneRequest, PhoneCallOptions callOptions) throws IllegalStatusException, MissingPermissionsException {
        super(callPhoneRequest.getPhoneCallEventListener(), callOptions, getSource(callPhoneRequest), getDestination(callPhoneRequest));
        CallApplicationRequest callApplicationRequest = new CallApplicationRequest(callPhoneRequest.getToken(), callPhoneRequest.getContext(), callPhoneRequest.getDestination(), getApplicationCallEventListener());
        ApplicationCallOptions applicationCallOptions = getCallOptions(callPhoneRequest, callOptions);
        applicationCall = brarotroRTC.callApplication(callApplicationRequest, applicationCallOptions);
    }

    private static PhoneEndpoint getDestination(CallPhoneRequest callPhoneRequest) {
        return new PhoneEndpoint(callPhoneRequest.getDestination());
    }

    private static WebrtcEndpoint getSource(CallPhoneRequest callPhoneRequest) {
        // Source is extracted from the access token
        AccessToken accessToken = new AccessToken(callPhoneRequest.getToken());
        return new WebrtcEndpoint(accessToken.getIdentity(), accessToken.getDisplayName());
    }

    /**
     * For an outgoing call the other party is the number that was dialled, so the destination
     * endpoint is returned.
     */
    @Override
    public Endpoint counterpart() {
        return destination();
    }

    private ApplicationCallOptions getCallOptions(CallPhoneRequest callPhoneRequest, PhoneCallOptions callOptions) throws IllegalStatusException {
        // Application call specific options
        return new InternalApplicationCallOptions(ApplicationCallOptions.builder()
                .audio(callOptions.isAudio())
                .audioOptions(callOptions.getAudioOptions())
                .customData(getCustomData(callOptions.getCustomData()))
                .build(), getInternalCustomData(callPhoneRequest, callOptions)
        );
    }

    /**
     * Null and empty maps skip validation and come back unchanged, so a null stays null in the
     * built options. Only a non-empty map reaches ValidationUtil, and its IllegalStatusException
     * propagates out of the constructor.
     */
    private Map<String, String> getCustomData(Map<String, String> customData) throws IllegalStatusException {
        if (customData != null && !customData.isEmpty()) {
            // Custom data should be validated
            ValidationUtil.validateCustomData(customData);
        }
        return customData;
    }

    /**
     * Builds a new map on every call. With destination "123", no recording or machine-detection
     * options and no from value, it holds three entries: to=123, type=PHONE_NUMBER and
     * withDialog=true.
     */
    private Map<String, String> getInternalCustomData(CallPhoneRequest callPhoneRequest, PhoneCallOptions callOptions) {
        Map<String, String> internalCustomData = new HashMap<>();
        internalCustomData.put("to", callPhoneRequest.getDestination());
        internalCustomData.put("type", FlowType.PHONE_NUMBER.name());
        internalCustomData.put("withDialog", Boolean.TRUE.toString());
        // A key is added only when the helper returns a non-null string, so an absent setting
        // leaves the key out of the map instead of storing a null value.
        String recordingOptionsJSON = CallOptionsUtil.getRecordingOptions(callOptions.getRecordingOptions());
        if (recordingOptionsJSON != null) {
            internalCustomData.put("recordingOptions", recordingOptionsJSON);
        }
        String machineDetectionOptionsJSON = CallOptionsUtil.getMachineDetectionOptions(callOptions.getMachineDetectionOptions());
        if (machineDetectionOptionsJSON != null) {
            internalCustomData.put("machineDetectionOptions", machineDetectionOptionsJSON);
        }
        // The caller id is read from the options here, and the from key is only sent when it is
        // set.
        if (callOptions.getFrom() != null) {
            internalCustomData.put("from", callOptions.getFrom());
        }
        return internalCustomData;
    }
}
