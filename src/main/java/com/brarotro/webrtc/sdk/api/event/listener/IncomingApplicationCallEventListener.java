package com.brarotro.webrtc.sdk.api.event.listener;

import com.brarotro.webrtc.sdk.api.event.rtc.IncomingApplicationCallEvent;

/** Event listener for incoming application calls. */
public interface IncomingApplicationCallEventListener {

    void onIncomingApplicationCall(IncomingApplicationCallEvent event);
}
