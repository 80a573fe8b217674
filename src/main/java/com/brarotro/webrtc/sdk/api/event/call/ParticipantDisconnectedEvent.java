package com.brarotro.webrtc.sdk.api.event.call;

import com.brarotro.webrtc.sdk.api.model.participant.Participant;

/** Event received when a participant was disconnected and is reconnecting. */
public class ParticipantDisconnectedEvent {

    private final Participant participant;

    public ParticipantDisconnectedEvent(Participant participant) {
        this.participant = participant;
    }

    public Participant getParticipant() {
        return participant;
    }
}
