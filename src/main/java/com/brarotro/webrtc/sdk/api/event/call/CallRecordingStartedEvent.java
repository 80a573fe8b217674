/*
 * Immutable event carrying the recording type reported when call recording starts; the getter
 * returns exactly the value given to the constructor.
 */
package com.brarotro.webrtc.sdk.api.event.call;

import com.brarotro.webrtc.sdk.api.options.RecordingType;

/** Event received when call recording started. */
public class CallRecordingStartedEvent {

    private final RecordingType recordingType;

    public CallRecordingStartedEvent(RecordingType recordingType) {
        this.recordingType = recordingType;
    }

    public RecordingType getRecordingType() {
        return recordingType;
    }
}
