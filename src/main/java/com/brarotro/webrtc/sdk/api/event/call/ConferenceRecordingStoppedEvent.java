package com.brarotro.webrtc.sdk.api.event.call;

/** Event received when conference recording stopped. */
public class ConferenceRecordingStoppedEvent {
}
