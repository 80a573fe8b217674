/*
 * Gives conference calls a concrete class by passing every constructor argument unchanged to the
 * outgoing application call it extends, so it behaves exactly like that parent while being usable
 * wherever a ConferenceCall is expected.
 */
package com.brarotro.webrtc.sdk.impl.call;

import com.brarotro.webrtc.sdk.api.application.CallApplicationRequest;
import com.brarotro.webrtc.sdk.api.call.options.CallOptions;
import com.brarotro.webrtc.sdk.api.conference.ConferenceCall;
import com.brarotro.webrtc.sdk.impl.gateway.Gateway;

import org.greenrobot.eventbus.EventBus;

public class DefaultConferenceCall extends DefaultOutgoingApplicationCall implements ConferenceCall {

    public DefaultConferenceCall(Gateway gateway, EventBus eventBus,
                                 CallApplicationRequest applicationCallRequest,
                                 CallOptions callOptions,
                                 String currentParticipantIdentity) {
        // No state is kept here, so anything conference-specific has to come from the request
        // passed in.
        super(gateway, eventBus, applicationCallRequest, callOptions, currentParticipantIdentity);
    }
}
