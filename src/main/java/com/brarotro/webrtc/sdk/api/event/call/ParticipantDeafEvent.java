/*
 * Immutable event holding the participant who became deaf; the constructor stores it as given,
 * null included, and the getter returns it.
 */
package com.brarotro.webrtc.sdk.api.event.call;

import com.brarotro.webrtc.sdk.api.model.participant.Participant;

/** Event received when a participant stopped receiving audio. */
public class ParticipantDeafEvent {

    private final Participant participant;

    public ParticipantDeafEvent(Participant participant) {
        this.participant = participant;
    }

    public Participant getParticipant() {
        return participant;
    }
}
