/*
 * Lombok event holding one final recording type, which is set through the generated constructor
 * and exposed by a getter.
 */
package com.brarotro.webrtc.sdk.impl.event.call;

import com.brarotro.webrtc.sdk.api.options.RecordingType;
import lombok.Data;

@Data
public class RTCCallRecordingStartedEvent {
    private final RecordingType recordingType;
}
