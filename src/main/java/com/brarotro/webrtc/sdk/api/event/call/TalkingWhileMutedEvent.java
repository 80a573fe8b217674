package com.brarotro.webrtc.sdk.api.event.call;

/** Event received when the local participant talks while muted. */
public class TalkingWhileMutedEvent {
}
