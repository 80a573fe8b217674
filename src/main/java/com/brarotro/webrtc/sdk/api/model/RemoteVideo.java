/*
 * Pairs the camera track and the screen-share track received from one remote side. Either track
 * can be replaced later through its setter.
 */
package com.brarotro.webrtc.sdk.api.model;

import com.brarotro.webrtc.sdk.api.model.video.RTCVideoTrack;

public class RemoteVideo {

    /**
     * No null check is made, so either track may be stored as null.
     */
    private RTCVideoTrack camera;
    private RTCVideoTrack screenShare;

    public RemoteVideo(RTCVideoTrack camera, RTCVideoTrack screenShare) {
        this.camera = camera;
        this.screenShare = screenShare;
    }

    public RTCVideoTrack getCamera() {
        return camera;
    }

    public void setCamera(RTCVideoTrack camera) {
        this.camera = camera;
    }

    public RTCVideoTrack getScreenShare() {
        return screenShare;
    }

    public void setScreenShare(RTCVideoTrack screenShare) {
        this.screenShare = screenShare;
    }
}
