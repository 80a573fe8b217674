package com.brarotro.webrtc.sdk.impl.model;

import lombok.Data;

/**
 * Local media state sent when a call starts or is accepted.
 */
@Data
public class Media {
    private final MediaAudio audio;
    private final MediaVideo video;

    public Media(boolean muted, boolean camera) {
        this.audio = new MediaAudio(muted);
        this.video = new MediaVideo(camera);
    }

    @Data
    public static class MediaAudio {
        private final Boolean muted;
    }

    @Data
    public static class MediaVideo {
        private final Boolean camera;
    }
}
