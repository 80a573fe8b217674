/*
 * Immutable event holding the participant whose audio is restored; it is the counterpart of the
 * deaf event and is fixed at construction.
 */
package com.brarotro.webrtc.sdk.api.event.call;

import com.brarotro.webrtc.sdk.api.model.participant.Participant;

/** Event received when a participant receives audio again. */
public class ParticipantUndeafEvent {

    private final Participant participant;

    public ParticipantUndeafEvent(Participant participant) {
        this.participant = participant;
    }

    public Participant getParticipant() {
        return participant;
    }
}
