package com.brarotro.webrtc.sdk.impl.event.call;

import com.brarotro.webrtc.sdk.impl.model.ParticipantStream;

import java.util.Map;

import org.webrtc.SessionDescription;

import lombok.Data;

/**
 * Streams are keyed by mid; null when the update carried none.
 */
@Data
public class RTCUpdatedVideoEvent {
    private final Map<String, ParticipantStream> participantStreams;
    private final SessionDescription description;
}
