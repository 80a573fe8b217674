package com.brarotro.webrtc.sdk.api.event.call;

/** Event received when the local participant stopped talking. */
public class StoppedTalkingEvent {
}
