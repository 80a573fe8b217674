package com.brarotro.webrtc.sdk.api.event.call;

/** Event received when the call reconnected. */
public class ReconnectedEvent {
}
