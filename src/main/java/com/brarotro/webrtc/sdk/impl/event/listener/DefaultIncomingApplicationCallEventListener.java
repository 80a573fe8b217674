/*
 * Implements the incoming application call listener with one empty callback. Incoming application
 * calls that reach this handler get no response here.
 */
package com.brarotro.webrtc.sdk.impl.event.listener;

import com.brarotro.webrtc.sdk.api.event.listener.IncomingApplicationCallEventListener;
import com.brarotro.webrtc.sdk.api.event.rtc.IncomingApplicationCallEvent;

public class DefaultIncomingApplicationCallEventListener implements IncomingApplicationCallEventListener {

    @Override
    public void onIncomingApplicationCall(IncomingApplicationCallEvent incomingApplicationCallEvent) {

    }
}
