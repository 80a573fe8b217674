/*
 * Immutable event holding the participant who unmuted; it is the counterpart of the muted event,
 * with its participant fixed at construction.
 */
package com.brarotro.webrtc.sdk.api.event.call;

import com.brarotro.webrtc.sdk.api.model.participant.Participant;

/** Event received when a participant unmuted. */
public class ParticipantUnmutedEvent {

    private final Participant participant;

    public ParticipantUnmutedEvent(Participant participant) {
        this.participant = participant;
    }

    public Participant getParticipant() {
        return participant;
    }
}
