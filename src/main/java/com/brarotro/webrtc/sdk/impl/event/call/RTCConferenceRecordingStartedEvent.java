/*
 * Lombok event wrapping one final recording type; equals and hashCode compare only that field.
 */
package com.brarotro.webrtc.sdk.impl.event.call;

import com.brarotro.webrtc.sdk.api.options.RecordingType;
import lombok.Data;

@Data
public class RTCConferenceRecordingStartedEvent {
    private final RecordingType recordingType;
}
