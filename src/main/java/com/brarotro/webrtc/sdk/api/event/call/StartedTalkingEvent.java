package com.brarotro.webrtc.sdk.api.event.call;

/** Event received when the local participant started talking. */
public class StartedTalkingEvent {
}
