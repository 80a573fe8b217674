package com.brarotro.webrtc.sdk.api.event.call;

/** Event received when the call started reconnecting. */
public class ReconnectingEvent {
}
