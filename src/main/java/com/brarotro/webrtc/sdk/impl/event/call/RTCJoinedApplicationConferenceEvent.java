package com.brarotro.webrtc.sdk.impl.event.call;

import com.brarotro.webrtc.sdk.api.model.participant.Participant;
import com.brarotro.webrtc.sdk.api.options.RecordingType;

import java.util.List;

import lombok.Data;

/**
 * The name and the recording type may be null.
 */
@Data
public class RTCJoinedApplicationConferenceEvent {
    private final String id;
    private final String name;
    private final List<Participant> participants;
    private final RecordingType recordingType;
}
