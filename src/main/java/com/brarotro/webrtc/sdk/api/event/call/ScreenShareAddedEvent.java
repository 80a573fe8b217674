package com.brarotro.webrtc.sdk.api.event.call;

import com.brarotro.webrtc.sdk.api.model.video.RTCVideoTrack;

/** Event received when a screen share track was added to the call. */
public class ScreenShareAddedEvent {

    private final RTCVideoTrack track;

    public ScreenShareAddedEvent(RTCVideoTrack track) {
        this.track = track;
    }

    public RTCVideoTrack getTrack() {
        return track;
    }
}
