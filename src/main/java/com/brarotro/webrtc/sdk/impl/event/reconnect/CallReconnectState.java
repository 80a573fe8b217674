/*
 * Holds the recording type in effect for a call so it can be carried through a reconnect. The
 * field is final and set only by the constructor.
 */
package com.brarotro.webrtc.sdk.impl.event.reconnect;

import com.brarotro.webrtc.sdk.api.options.RecordingType;

import lombok.Data;

@Data
public class CallReconnectState {

    private final RecordingType recordingType;

    public CallReconnectState(RecordingType recordingType) {
        this.recordingType = recordingType;
    }

    public RecordingType getRecordingType() {
        return recordingType;
    }
}
