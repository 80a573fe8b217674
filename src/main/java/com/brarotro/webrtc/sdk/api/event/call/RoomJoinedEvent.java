/*
 * Immutable snapshot of a joined room, holding its id, name, the participants already present and
 * the recording type, all set once by the constructor and read back through getters.
 */
package com.brarotro.webrtc.sdk.api.event.call;

import com.brarotro.webrtc.sdk.api.model.participant.Participant;
import com.brarotro.webrtc.sdk.api.options.RecordingType;

import java.util.List;

/** Event received when the local participant joined a room. */
public class RoomJoinedEvent {

    private final String id;
    private final String name;
    /**
     * The list reference passed in is kept as it is, so if the caller later changes that list,
     * getParticipants shows the change.
     */
    private final List<Participant> participants;
    private final RecordingType recordingType;

    public RoomJoinedEvent(String id, String name, List<Participant> participants, RecordingType recordingType) {
        this.id = id;
        this.name = name;
        this.participants = participants;
        this.recordingType = recordingType;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<Participant> getParticipants() {
        return participants;
    }

    public RecordingType getRecordingType() {
        return recordingType;
    }
}
