package com.brarotro.webrtc.sdk.api.event.call;

/** Event received when the remote participant reconnected. */
public class RemoteReconnectedEvent {
}
