package com.brarotro.webrtc.sdk.api.event.call;

/** Event received when early media is played in the call. */
public class CallEarlyMediaEvent {
}
