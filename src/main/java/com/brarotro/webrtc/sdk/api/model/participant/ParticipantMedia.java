package com.brarotro.webrtc.sdk.api.model.participant;

public class ParticipantMedia {

    private final Audio audio;
    private final Video video;

    public ParticipantMedia(Audio audio, Video video) {
        this.audio = audio;
        this.video = video;
    }

    /**
     * Default media for a new participant: every audio and video flag starts as false.
     */
    public ParticipantMedia() {
        this.audio = new Audio(false, false, false);
        this.video = new Video(false);
    }

    /**
     * Audio parts of the situation description for participant.
     */
    public Audio getAudio() {
        return audio;
    }

    /**
     * Video part of the situation description for participant.
     */
    public Video getVideo() {
        return video;
    }
}
