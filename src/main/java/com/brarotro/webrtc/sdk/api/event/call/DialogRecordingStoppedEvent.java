package com.brarotro.webrtc.sdk.api.event.call;

/** Event received when dialog recording stopped. */
public class DialogRecordingStoppedEvent {
}
