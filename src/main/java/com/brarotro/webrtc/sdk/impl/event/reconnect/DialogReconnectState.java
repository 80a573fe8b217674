/*
 * Holds a dialog's id, participant list and recording type so they can travel with a reconnect
 * event. All three references are final, but the list object itself can still change.
 */
package com.brarotro.webrtc.sdk.impl.event.reconnect;

import com.brarotro.webrtc.sdk.api.model.participant.Participant;
import com.brarotro.webrtc.sdk.api.options.RecordingType;

import java.util.List;

import lombok.Data;

@Data
public class DialogReconnectState {

    private final String id;

    private final List<Participant> participants;

    private final RecordingType recordingType;

    public DialogReconnectState(String id,
                                List<Participant> participants,
                                RecordingType recordingType) {

        this.id = id;
        // Keeps the caller's list reference without copying it, so later changes to that list show
        // through getParticipants.
        this.participants = participants;
        this.recordingType = recordingType;
    }

    public String getId() {
        return id;
    }

    /**
     * Returns the stored list itself, so any change a caller makes to it also changes this state.
     */
    public List<Participant> getParticipants() {
        return participants;
    }

    public RecordingType getRecordingType() {
        return recordingType;
    }
}
