/*
 * Supplies a no-op handler for incoming calls, so a call event reaching it is ignored unless a
 * subclass overrides it.
 */
package com.brarotro.webrtc.sdk.impl.event;

import com.brarotro.webrtc.sdk.api.event.IncomingCallEventListener;
import com.brarotro.webrtc.sdk.api.event.rtc.IncomingCallEvent;

public class DefaultIncomingCallEventListener implements IncomingCallEventListener {

    @Override
    public void onIncomingCall(IncomingCallEvent incomingCallEvent) {
        // empty implementation
    }
}
