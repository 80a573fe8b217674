/*
 * Immutable event holding only the participant whose screen share went away; unlike the matching
 * added event, it carries no video track.
 */
package com.brarotro.webrtc.sdk.api.event.call;

import com.brarotro.webrtc.sdk.api.model.participant.Participant;

/** Event received when a participant removed screen share. */
public class ParticipantScreenShareRemovedEvent {

    private final Participant participant;

    public ParticipantScreenShareRemovedEvent(Participant participant) {
        this.participant = participant;
    }

    public Participant getParticipant() {
        return participant;
    }
}
