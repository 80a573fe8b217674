package com.brarotro.webrtc.sdk.api.event.call;

/** Event received when the remote side is ringing. */
public class CallRingingEvent {
}
