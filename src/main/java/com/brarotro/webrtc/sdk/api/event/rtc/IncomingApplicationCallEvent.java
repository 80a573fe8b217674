/*
 * Immutable event that gives a listener the incoming application call together with the custom
 * data map sent with it.
 */
package com.brarotro.webrtc.sdk.api.event.rtc;

import com.brarotro.webrtc.sdk.api.call.IncomingApplicationCall;

import java.util.Map;

/** Event received for an incoming application call, with its custom data. */
public class IncomingApplicationCallEvent {

    private final IncomingApplicationCall incomingApplicationCall;
    /**
     * The map reference is stored as given, so changes the caller makes to it later are visible
     * through getCustomData.
     */
    private final Map<String, String> customData;

    public IncomingApplicationCallEvent(IncomingApplicationCall incomingApplicationCall, Map<String, String> customData) {
        this.incomingApplicationCall = incomingApplicationCall;
        this.customData = customData;
    }

    public IncomingApplicationCall getIncomingApplicationCall() {
        return incomingApplicationCall;
    }

    public Map<String, String> getCustomData() {
        return customData;
    }
}
