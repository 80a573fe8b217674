package com.brarotro.webrtc.sdk.api.call;

import android.os.Build;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.brarotro.webrtc.sdk.api.device.AudioDeviceManager;
import com.brarotro.webrtc.sdk.api.event.listener.NetworkQualityEventListener;
import com.brarotro.webrtc.sdk.api.event.listener.ParticipantNetworkQualityEventListener;
import com.brarotro.webrtc.sdk.api.event.listener.RoomCallEventListener;
import com.brarotro.webrtc.sdk.api.exception.ActionFailedException;
import com.brarotro.webrtc.sdk.api.model.CallStatus;
import com.brarotro.webrtc.sdk.api.model.RemoteVideo;
import com.brarotro.webrtc.sdk.api.model.participant.Participant;
import com.brarotro.webrtc.sdk.api.model.video.RTCVideoTrack;
import com.brarotro.webrtc.sdk.api.model.video.ScreenCapturer;
import com.brarotro.webrtc.sdk.api.options.AudioOptions;
import com.brarotro.webrtc.sdk.api.options.RoomCallOptions;
import com.brarotro.webrtc.sdk.api.options.VideoOptions;
import com.brarotro.webrtc.sdk.videofilter.VideoFilter;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The Room call interface.
 */
public interface RoomCall {

    /**
     * Gets a call ID.
     * @return identifier
     */
    String id();

    /**
     * Gets the applied options
     * @return options object
     */
    RoomCallOptions options();

    /**
     * Gets the custom data
     * @return a map of objects
     */
    Map<String, String> customData();

    /**
     * Indicates the call status
     * @return call status
     */
    CallStatus status();

    /**
     * Room name
     * @return room name
     */
    String name();

    /**
     * The number of seconds this call has been pending
     * @return number of seconds
     */
    int duration();

    /**
     * Room join time
     * @return date
     */
    Date joinTime();

    /**
     * Room leave time
     * @return date
     */
    Date leaveTime();

    /**
     * Returns information about the call participants
     * @return participants
     */
    List<Participant> participants();

    /**
     * Remote videos map
     * This list groups incoming videos
     * @return remote videos map
     */
    Map<String, RemoteVideo> remoteVideos();

    /**
     * Mute outgoing audio
     * @param mute - true/false
     * @throws  ActionFailedException Executing this action requires being in the state of CONNECTED | TALKING
     */
    void mute(boolean mute) throws ActionFailedException;

    /**
     * Indicates if audio is muted
     * @return true/false
     */
    boolean muted();

    /**
     * Switch audio routing to/from speakerphone
     * Speakerphone should be turned off to get the signal routed to ear,
     * while speakerphone should be turned on to get the signal routed to external speakers.
     * @param speakerphone on/off
     */
    void speakerphone(boolean speakerphone);


    /**
     * Indicates if speakerphone is turned on or off
     */
    boolean speakerphone();

    /**
     * Send DTMF tones to the counterpart.
     * All data gets sent at once, the method does NOT simulate pauses between letters.
     * @param data tones
     * Allowed data :
     * 1234567890.#*ABCD0
     * requires to be in the state of CONNECTED | TALKING
     * @throws  IllegalArgumentException for invalid input value
     * @throws  ActionFailedException  Executing this action requires being in the state of CONNECTED | TALKING
     */
    void sendDTMF(String data) throws ActionFailedException;


    /**
     * Switch on video recording by default
     * @param cameraVideo - true/false
     * @throws  ActionFailedException when trying to switch on video recording, if the internal video source was not created before
     */
    void cameraVideo(boolean cameraVideo) throws ActionFailedException;

    /**
     * Indicates whether cameraVideo exists
     * @return true if video exists
     */
    boolean hasCameraVideo();

    /**
     * Switch on screen sharing
     * @param capturer is an object that manages screen capturing
     * @throws ActionFailedException  Couldn't apply output formats to the VideoCapturer
     */
    void startScreenShare(ScreenCapturer capturer) throws ActionFailedException;

    /**
     * Reset screen sharing capturer
     */
    void resetScreenShare();

    /**
     * Stop screen sharing
     * @throws ActionFailedException  Turning off the screen sharing requires screen sharing turned on
     */
    void stopScreenShare() throws ActionFailedException;

    /**
     * Indicates whether screen sharing exists
     * @return true if video exists
     */
    boolean hasScreenShare();

    /**
     * Gets a local camera video track
     * @return local camera video track
     */
    RTCVideoTrack localCameraTrack();

    /**
     * Gets a local screen sharing video track
     * @return local screen sharing video track
     */
    RTCVideoTrack localScreenShareTrack();

    /**
     * Sets call event listener.
     * @param listener event listener for room call
     */
    void setEventListener(RoomCallEventListener listener);

    /**
     * Gets call event listener.
     * @return call event listener
     */
    RoomCallEventListener getEventListener();

    /**
     * Sets network quality event listener.
     * @param networkQualityEventListener event listener for network quality events
     */
    void setNetworkQualityEventListener(NetworkQualityEventListener networkQualityEventListener);

    /**
     * Gets network quality event listener
     * @return network quality event listener
     */
    NetworkQualityEventListener getNetworkQualityEventListener();

    /**
     * Sets camera orientation:
     *  PORTRAIT (degrees - 0,180) or LANDSCAPE (degrees - 90,270)
     * @param orientation camera orientation
     */
    void cameraOrientation(VideoOptions.CameraOrientation orientation);

    /**
     * Gets camera orientation
     * @return current applied orientation (PORTRAIT, LANDSCAPE)
     */
    VideoOptions.CameraOrientation cameraOrientation();

    /**
     * Pause incoming video track
     */
    void pauseIncomingVideo() throws ActionFailedException;

    /**
     * Resume incoming video track
     * @throws ActionFailedException -
     */
    void resumeIncomingVideo() throws ActionFailedException;

    /**
     * Returns data channel object
     * @return data channel
     */
    DataChannel dataChannel();

    /**
     * Audio device manager for the current audio device
     * @return audio device manager
     */
    AudioDeviceManager audioDeviceManager();

    /**
     * Switch preset audio quality mode
     *  STANDARD (default) - first is applied during call creation
     *  HIGH - 42 KHz
     *  LOW - 8 KHz
     * @param audioQualityMode - one of the preset modes
     */
    void audioQualityMode(AudioOptions.AudioQualityMode audioQualityMode);

    /**
     * Returns audio quality mode used on the current call
     * STANDARD, HIGH, LOW
     * @return audio quality mode
     */
    AudioOptions.AudioQualityMode audioQualityMode();

    /**
     * Sets participants network quality event listener
     * @param listener participants network quality event listener
     */
    void setParticipantNetworkQualityEventListener(ParticipantNetworkQualityEventListener listener);

    /**
     * Gets participants network quality event listener
     * @return participants network quality event listener
     */
    ParticipantNetworkQualityEventListener getParticipantNetworkQualityEventListener();

    /**
     * Gets the applied video filter from the local video source.
     * Video filter is available for the local camera video and remote camera video tracks and it is applied separately.
     */
    @Nullable
    @RequiresApi(api = Build.VERSION_CODES.Q)
    VideoFilter getVideoFilter();

    /**
     * BE CAREFUL! This option will be applied to all follow-up calls in the current SDK session.
     * In order to remove this custom video filter you can use {@link #clearVideoFilter()} method.
     *
     * Sets custom video filter to the local video source.
     * Video filter is available for the local camera video and remote camera video tracks and it is applied separately.
     * @param videoFilter - video filter to be applied to the local video
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    void setVideoFilter(VideoFilter videoFilter);


    /**
     * Clears the applied video filter from the local video source.
     * Video filter is available for the local camera video and remote camera video tracks and it is applied separately.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    void clearVideoFilter();

    /**
     * Leave the room
     */
    void leave();
}
