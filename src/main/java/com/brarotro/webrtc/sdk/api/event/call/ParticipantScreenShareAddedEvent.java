/*
 * Immutable pair of the participant who added a screen share and the video track carrying it, both
 * fixed at construction.
 */
package com.brarotro.webrtc.sdk.api.event.call;

import com.brarotro.webrtc.sdk.api.model.participant.Participant;
import com.brarotro.webrtc.sdk.api.model.video.RTCVideoTrack;

/** Event received when a participant added screen share. */
public class ParticipantScreenShareAddedEvent {

    private final Participant participant;
    /**
     * The track is kept beside the participant so both arrive in one object; neither value is
     * checked for null.
     */
    private final RTCVideoTrack track;

    public ParticipantScreenShareAddedEvent(Participant participant, RTCVideoTrack track) {
        this.participant = participant;
        this.track = track;
    }

    public Participant getParticipant() {
        return participant;
    }

    public RTCVideoTrack getTrack() {
        return track;
    }
}
