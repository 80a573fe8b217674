/*
 * Supplies a no-op handler for incoming application calls, so a call event reaching it is ignored
 * and is neither answered nor rejected here.
 */
package com.brarotro.webrtc.sdk.impl.event;

import com.brarotro.webrtc.sdk.api.event.listener.IncomingApplicationCallEventListener;
import com.brarotro.webrtc.sdk.api.event.rtc.IncomingApplicationCallEvent;

public class DefaultIncomingApplicationCallEventListener implements IncomingApplicationCallEventListener {

    @Override
    public void onIncomingApplicationCall(IncomingApplicationCallEvent incomingApplicationCallEvent) {
        // empty implementation
    }
}
