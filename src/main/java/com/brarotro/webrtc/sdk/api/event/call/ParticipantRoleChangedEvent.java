/*
 * Immutable event holding the participant whose role changed; it carries no old or new role
 * itself, only the participant object.
 */
package com.brarotro.webrtc.sdk.api.event.call;

import com.brarotro.webrtc.sdk.api.model.participant.Participant;

/** Event received when a participant's role changed. */
public class ParticipantRoleChangedEvent {

    private final Participant participant;

    public ParticipantRoleChangedEvent(Participant participant) {
        this.participant = participant;
    }

    public Participant getParticipant() {
        return participant;
    }
}
