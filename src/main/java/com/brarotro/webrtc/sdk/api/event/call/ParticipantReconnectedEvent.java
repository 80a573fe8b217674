/*
 * Immutable event holding the participant who reconnected; the constructor stores the reference
 * without checks and the getter returns that object.
 */
package com.brarotro.webrtc.sdk.api.event.call;

import com.brarotro.webrtc.sdk.api.model.participant.Participant;

/** Event received when a participant reconnected. */
public class ParticipantReconnectedEvent {

    private final Participant participant;

    public ParticipantReconnectedEvent(Participant participant) {
        this.participant = participant;
    }

    public Participant getParticipant() {
        return participant;
    }
}
