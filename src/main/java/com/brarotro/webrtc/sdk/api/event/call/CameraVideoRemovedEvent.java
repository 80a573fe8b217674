package com.brarotro.webrtc.sdk.api.event.call;

import com.brarotro.webrtc.sdk.api.model.VideoRemovalReason;

/** Event received when the local camera video was removed, with the reason. */
public class CameraVideoRemovedEvent {

    private final VideoRemovalReason reason;

    public CameraVideoRemovedEvent(VideoRemovalReason reason) {
        this.reason = reason;
    }

    public VideoRemovalReason getReason() {
        return reason;
    }
}
