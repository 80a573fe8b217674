/*
 * Implements the incoming WebRTC call listener with one empty callback. Incoming calls that reach
 * this handler are not answered or rejected here.
 */
package com.brarotro.webrtc.sdk.impl.event.listener;

import com.brarotro.webrtc.sdk.api.event.listener.IncomingCallEventListener;
import com.brarotro.webrtc.sdk.api.event.rtc.IncomingWebrtcCallEvent;

public class DefaultIncomingCallEventListener implements IncomingCallEventListener {

    @Override
    public void onIncomingWebrtcCall(IncomingWebrtcCallEvent incomingWebrtcCallEvent) {

    }
}
