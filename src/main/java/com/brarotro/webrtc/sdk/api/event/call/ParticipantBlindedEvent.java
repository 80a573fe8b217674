/*
 * Immutable event holding the participant concerned by a blinded notification; the getter returns
 * the same object the constructor stored, with no null check.
 */
package com.brarotro.webrtc.sdk.api.event.call;

import com.brarotro.webrtc.sdk.api.model.participant.Participant;

/** Event received when a participant stopped receiving video. */
public class ParticipantBlindedEvent {

    private final Participant participant;

    public ParticipantBlindedEvent(Participant participant) {
        this.participant = participant;
    }

    public Participant getParticipant() {
        return participant;
    }
}
