/*
 * Immutable event holding the participant who left; the field is final, so the reference cannot
 * change after the constructor runs.
 */
package com.brarotro.webrtc.sdk.api.event.call;

import com.brarotro.webrtc.sdk.api.model.participant.Participant;

/** Event received when a participant left. */
public class ParticipantLeftEvent {

    private final Participant participant;

    public ParticipantLeftEvent(Participant participant) {
        this.participant = participant;
    }

    public Participant getParticipant() {
        return participant;
    }
}
