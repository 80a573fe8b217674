/*
 * Immutable event holding the participant who stopped talking; the constructor stores the
 * reference as given and the getter returns the same object.
 */
package com.brarotro.webrtc.sdk.api.event.call;

import com.brarotro.webrtc.sdk.api.model.participant.Participant;

/** Event received when a participant stopped talking. */
public class ParticipantStoppedTalkingEvent {

    private final Participant participant;

    public ParticipantStoppedTalkingEvent(Participant participant) {
        this.participant = participant;
    }

    public Participant getParticipant() {
        return participant;
    }
}
