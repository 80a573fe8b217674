/*
 * Wraps a WebRTC VideoTrack and forwards sink registration to it, so a VideoRenderer can attach to
 * or detach from the track.
 */
package com.brarotro.webrtc.sdk.api.model.video;

import org.webrtc.VideoTrack;

public class RTCVideoTrack {

    private final VideoTrack proxy;

    public RTCVideoTrack(VideoTrack proxy) {
        this.proxy = proxy;
    }

    public void addSink(VideoRenderer videoRenderer) {
        proxy.addSink(videoRenderer);
    }

    public void removeSink(VideoRenderer videoRenderer) {
        proxy.removeSink(videoRenderer);
    }
}
