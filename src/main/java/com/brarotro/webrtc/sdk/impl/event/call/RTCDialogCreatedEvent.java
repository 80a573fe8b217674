package com.brarotro.webrtc.sdk.impl.event.call;

import com.brarotro.webrtc.sdk.api.model.participant.Participant;
import com.brarotro.webrtc.sdk.api.options.RecordingType;

import java.util.List;

import lombok.Data;

/**
 * The recording type is null when the server did not send one.
 */
@Data
public class RTCDialogCreatedEvent {
    private final String id;
    private final List<Participant> participants;
    private final RecordingType recordingType;
}
