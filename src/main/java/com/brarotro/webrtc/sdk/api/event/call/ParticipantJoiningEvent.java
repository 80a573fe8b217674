/*
 * Immutable event holding a participant that is still joining; it wraps the same Participant type
 * as the joined event, fixed at construction.
 */
package com.brarotro.webrtc.sdk.api.event.call;

import com.brarotro.webrtc.sdk.api.model.participant.Participant;

/** Event received when a participant started joining. */
public class ParticipantJoiningEvent {

    private final Participant participant;

    public ParticipantJoiningEvent(Participant participant) {
        this.participant = participant;
    }

    public Participant getParticipant() {
        return participant;
    }
}
