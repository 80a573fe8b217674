package com.brarotro.webrtc.sdk.api.event.call;

import com.brarotro.webrtc.sdk.api.model.video.RTCVideoTrack;

/** Event received when the camera video track was updated. */
public class CameraVideoUpdatedEvent {

    private final RTCVideoTrack track;

    public CameraVideoUpdatedEvent(RTCVideoTrack track) {
        this.track = track;
    }

    public RTCVideoTrack getTrack() {
        return track;
    }
}
