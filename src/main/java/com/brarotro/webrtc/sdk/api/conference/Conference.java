/*
 * Declares the operations on a conference the local side is in: reading its id, status, options,
 * users, remote videos and timestamps, leaving it, inviting an identity, and switching local
 * audio, speaker, camera and screen sharing. It holds one ConferenceEventListener, which can be
 * swapped at any time through the setter.
 */
package com.brarotro.webrtc.sdk.api.conference;

import com.brarotro.webrtc.sdk.api.call.options.RecordingOptions;
import com.brarotro.webrtc.sdk.api.call.options.VideoOptions;
import com.brarotro.webrtc.sdk.api.conference.options.ConferenceOptions;
import com.brarotro.webrtc.sdk.api.event.ConferenceEventListener;
import com.brarotro.webrtc.sdk.api.video.RTCVideoTrack;
import com.brarotro.webrtc.sdk.api.video.ScreenCapturer;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface Conference {

    String id();

    ConferenceStatus status();

    ConferenceOptions options();

    void leave();

    void setEventListener(ConferenceEventListener eventListener);
    ConferenceEventListener getEventListener();

    void mute(boolean mute);
    boolean muted();

    void speakerphone(boolean on);
    boolean speakerphone();

    /**
     * The orientation type here is nested in the call.options VideoOptions, a different class from
     * the options.VideoOptions held by ConferenceOptions.
     */
    VideoOptions.CameraOrientation cameraOrientation();
    void cameraOrientation(VideoOptions.CameraOrientation orientation);

    boolean hasCameraVideo();
    void cameraVideo(boolean enable);

    boolean hasScreenShare();
    void startScreenShare(ScreenCapturer screenCapturer);
    void stopScreenShare();

    RTCVideoTrack localCameraTrack();
    RTCVideoTrack localScreenShareTrack();

    List<ConferenceUser> users();

    Map<String, RemoteVideo> remoteVideos();

    /**
     * These three return java.util.Date, which is a mutable type.
     */
    Date startTime();
    Date joinTime();
    Date endTime();

    void invite(String identity);

    public RecordingOptions recordingOptions();
}
