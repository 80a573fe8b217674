/*
 * Immutable event holding the participant who has joined; the getter returns the stored reference
 * unchanged, and it is never checked for null.
 */
package com.brarotro.webrtc.sdk.api.event.call;

import com.brarotro.webrtc.sdk.api.model.participant.Participant;

/** Event received when a participant joined. */
public class ParticipantJoinedEvent {

    private final Participant participant;

    public ParticipantJoinedEvent(Participant participant) {
        this.participant = participant;
    }

    public Participant getParticipant() {
        return participant;
    }
}
