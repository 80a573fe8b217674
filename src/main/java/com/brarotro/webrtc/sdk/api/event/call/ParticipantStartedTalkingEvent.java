/*
 * Immutable event holding the participant who started talking; the constructor stores the
 * reference as given and the getter returns the same object.
 */
package com.brarotro.webrtc.sdk.api.event.call;

import com.brarotro.webrtc.sdk.api.model.participant.Participant;

/** Event received when a participant started talking. */
public class ParticipantStartedTalkingEvent {

    private final Participant participant;

    public ParticipantStartedTalkingEvent(Participant participant) {
        this.participant = participant;
    }

    public Participant getParticipant() {
        return participant;
    }
}
