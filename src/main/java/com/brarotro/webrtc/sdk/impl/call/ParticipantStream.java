/*
 * Links a media id and its video type, both fixed, to a participant. Only the participant can be
 * replaced after construction, through setParticipant.
 */
package com.brarotro.webrtc.sdk.impl.call;

import com.brarotro.webrtc.sdk.api.model.participant.Participant;
import com.brarotro.webrtc.sdk.impl.model.VideoType;

public class ParticipantStream {
    private final String mid;
    private final VideoType type;
    private Participant participant;

    public ParticipantStream(String mid, Participant participant, VideoType type) {
        this.mid = mid;
        this.participant = participant;
        this.type = type;
    }

    public String getMid() {
        return mid;
    }

    public VideoType getType() {
        return type;
    }

    public Participant getParticipant() {
        return participant;
    }

    public void setParticipant(Participant participant) {
        this.participant = participant;
    }
}
