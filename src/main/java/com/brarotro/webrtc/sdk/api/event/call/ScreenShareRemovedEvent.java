package com.brarotro.webrtc.sdk.api.event.call;

import com.brarotro.webrtc.sdk.api.model.VideoRemovalReason;

/** Event received when the local screen share was removed, with the reason. */
public class ScreenShareRemovedEvent {

    private final VideoRemovalReason reason;

    public ScreenShareRemovedEvent(VideoRemovalReason reason) {
        this.reason = reason;
    }

    public VideoRemovalReason getReason() {
        return reason;
    }
}
