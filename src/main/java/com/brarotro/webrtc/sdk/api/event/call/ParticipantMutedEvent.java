/*
 * Immutable event holding the participant who muted; the constructor stores the reference without
 * checks and the getter returns it.
 */
package com.brarotro.webrtc.sdk.api.event.call;

import com.brarotro.webrtc.sdk.api.model.participant.Participant;

/** Event received when a participant muted. */
public class ParticipantMutedEvent {

    private final Participant participant;

    public ParticipantMutedEvent(Participant participant) {
        this.participant = participant;
    }

    public Participant getParticipant() {
        return participant;
    }
}
