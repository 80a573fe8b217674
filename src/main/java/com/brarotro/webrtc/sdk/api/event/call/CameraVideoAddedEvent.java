package com.brarotro.webrtc.sdk.api.event.call;

import com.brarotro.webrtc.sdk.api.model.video.RTCVideoTrack;

/** Event received when a camera video track was added to the call. */
public class CameraVideoAddedEvent {

    private final RTCVideoTrack track;

    public CameraVideoAddedEvent(RTCVideoTrack track) {
        this.track = track;
    }

    public RTCVideoTrack getTrack() {
        return track;
    }
}
