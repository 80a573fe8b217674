package com.brarotro.webrtc.sdk.api.event.call;

/** Event received when the call is established. */
public class CallEstablishedEvent {
}
