/*
 * Immutable event holding only the participant whose camera video went away; unlike the matching
 * added event, it carries no video track.
 */
package com.brarotro.webrtc.sdk.api.event.call;

import com.brarotro.webrtc.sdk.api.model.participant.Participant;

/** Event received when a participant removed camera video. */
public class ParticipantCameraVideoRemovedEvent {

    private final Participant participant;

    public ParticipantCameraVideoRemovedEvent(Participant participant) {
        this.participant = participant;
    }

    public Participant getParticipant() {
        return participant;
    }
}
