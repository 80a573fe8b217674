/*
 * Immutable event holding the participant whose video is restored; it is the counterpart of the
 * blinded event and is fixed at construction.
 */
package com.brarotro.webrtc.sdk.api.event.call;

import com.brarotro.webrtc.sdk.api.model.participant.Participant;

/** Event received when a participant receives video again. */
public class ParticipantUnblindedEvent {

    private final Participant participant;

    public ParticipantUnblindedEvent(Participant participant) {
        this.participant = participant;
    }

    public Participant getParticipant() {
        return participant;
    }
}
