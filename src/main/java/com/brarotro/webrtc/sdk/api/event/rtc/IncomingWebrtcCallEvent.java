/*
 * Immutable event that gives a listener the incoming WebRTC call together with the custom data map
 * sent with it.
 */
package com.brarotro.webrtc.sdk.api.event.rtc;

import com.brarotro.webrtc.sdk.api.call.IncomingWebrtcCall;

import java.util.Map;

/** Event received for an incoming WebRTC call, with its custom data. */
public class IncomingWebrtcCallEvent {

    private final IncomingWebrtcCall incomingWebrtcCall;
    /**
     * The map reference is stored as given, so later changes by the caller show through
     * getCustomData.
     */
    private final Map<String, String> customData;

    public IncomingWebrtcCallEvent(IncomingWebrtcCall incomingWebrtcCall, Map<String, String> customData) {
        this.incomingWebrtcCall = incomingWebrtcCall;
        this.customData = customData;
    }

    public IncomingWebrtcCall getIncomingWebrtcCall() {
        return incomingWebrtcCall;
    }

    public Map<String, String> getCustomData() {
        return customData;
    }
}
