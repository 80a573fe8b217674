/*
 * Immutable event carrying the recording type in effect when conference recording starts; the
 * getter returns exactly the value given to the constructor.
 */
package com.brarotro.webrtc.sdk.api.event.call;

import com.brarotro.webrtc.sdk.api.options.RecordingType;

/** Event received when conference recording started. */
public class ConferenceRecordingStartedEvent {

    private final RecordingType recordingType;

    public ConferenceRecordingStartedEvent(RecordingType recordingType) {
        this.recordingType = recordingType;
    }

    public RecordingType getRecordingType() {
        return recordingType;
    }
}
