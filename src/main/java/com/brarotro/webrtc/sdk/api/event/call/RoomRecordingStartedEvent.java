/*
 * Immutable event carrying the recording type in effect when room recording starts; the getter
 * returns exactly the value given to the constructor.
 */
package com.brarotro.webrtc.sdk.api.event.call;

import com.brarotro.webrtc.sdk.api.options.RecordingType;

/** Event received when room recording started. */
public class RoomRecordingStartedEvent {

    private final RecordingType recordingType;

    public RoomRecordingStartedEvent(RecordingType recordingType) {
        this.recordingType = recordingType;
    }

    public RecordingType getRecordingType() {
        return recordingType;
    }
}
