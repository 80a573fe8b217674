package com.brarotro.webrtc.sdk.api.event.call;

/** Event received when call recording stopped. */
public class CallRecordingStoppedEvent {
}
