package com.brarotro.webrtc.sdk.api.event.listener;

import com.brarotro.webrtc.sdk.api.event.rtc.IncomingWebrtcCallEvent;

/** Event listener for incoming WebRTC calls. */
public interface IncomingCallEventListener {

    void onIncomingWebrtcCall(IncomingWebrtcCallEvent event);
}
