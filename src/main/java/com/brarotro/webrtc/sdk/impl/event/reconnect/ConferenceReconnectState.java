/*
 * Holds a conference's state for a reconnect: id, name, participant list and recording type, with
 * Lombok generating the constructor, getters, equals, hashCode and toString.
 */
package com.brarotro.webrtc.sdk.impl.event.reconnect;

import com.brarotro.webrtc.sdk.api.model.participant.Participant;
import com.brarotro.webrtc.sdk.api.options.RecordingType;

import java.util.List;

import lombok.Data;

/**
 * The name may be null.
 */
@Data
public class ConferenceReconnectState {
    private final String id;
    private final String name;
    private final List<Participant> participants;
    private final RecordingType recordingType;
}
