/*
 * Supplies a no-op handler for incoming WebRTC calls; a subclass overrides onIncomingWebrtcCall to
 * act on them.
 */
package com.brarotro.webrtc.sdk.impl.event;

import com.brarotro.webrtc.sdk.api.event.IncomingBasicCallEventListener;
import com.brarotro.webrtc.sdk.api.event.rtc.IncomingWebrtcCallEvent;

public class DefaultIncomingBasicCallEventListener implements IncomingBasicCallEventListener {

    @Override
    public void onIncomingWebrtcCall(IncomingWebrtcCallEvent incomingWebrtcCallEvent) {
        //empty impl
    }
}
