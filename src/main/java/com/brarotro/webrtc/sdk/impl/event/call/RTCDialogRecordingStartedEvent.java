/*
 * Lombok event holding one final recording type, which can be read but not changed after
 * construction.
 */
package com.brarotro.webrtc.sdk.impl.event.call;

import com.brarotro.webrtc.sdk.api.options.RecordingType;
import lombok.Data;

@Data
public class RTCDialogRecordingStartedEvent {
    private final RecordingType recordingType;
}
