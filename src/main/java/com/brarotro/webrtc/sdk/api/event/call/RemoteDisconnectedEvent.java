package com.brarotro.webrtc.sdk.api.event.call;

/** Event received when the remote participant was disconnected and is reconnecting. */
public class RemoteDisconnectedEvent {
}
