/*
 * Immutable event carrying the recording type in effect when dialog recording starts; the getter
 * returns exactly the value given to the constructor.
 */
package com.brarotro.webrtc.sdk.api.event.call;

import com.brarotro.webrtc.sdk.api.options.RecordingType;

/** Event received when dialog recording started. */
public class DialogRecordingStartedEvent {

    private final RecordingType recordingType;

    public DialogRecordingStartedEvent(RecordingType recordingType) {
        this.recordingType = recordingType;
    }

    public RecordingType getRecordingType() {
        return recordingType;
    }
}
