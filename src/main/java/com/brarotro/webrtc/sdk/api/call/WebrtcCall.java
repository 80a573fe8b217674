package com.brarotro.webrtc.sdk.api.call;

import android.os.Build;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.brarotro.webrtc.sdk.api.event.listener.RemoteNetworkQualityEventListener;
import com.brarotro.webrtc.sdk.api.event.listener.WebrtcCallEventListener;
import com.brarotro.webrtc.sdk.api.exception.ActionFailedException;
import com.brarotro.webrtc.sdk.api.model.video.RTCVideoTrack;
import com.brarotro.webrtc.sdk.api.model.video.ScreenCapturer;
import com.brarotro.webrtc.sdk.api.options.VideoOptions;
import com.brarotro.webrtc.sdk.api.options.WebrtcCallOptions;
import com.brarotro.webrtc.sdk.videofilter.VideoFilter;

/**
 * WebRTC call
 */
public interface WebrtcCall extends Call{

    /**
     * Gets the applied options
     * @return options map
     */
    @Override
    WebrtcCallOptions options();

    /**
     * Sets call event listener.
     * @param listener event listener for webrtc call
     */
    void setEventListener(WebrtcCallEventListener listener);

    /**
     * Gets call event listener.
     * @return call event listener
     */
    WebrtcCallEventListener getEventListener();

    /**
     * Switch on video recording by default
     * @param add - true/false
     * @throws  ActionFailedException when trying to switch on video recording, if the internal video source was not created before
     */
    void cameraVideo(boolean add) throws ActionFailedException;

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
     * Indicates whether local cameraVideo exists
     * @return true if video exists
     */
    boolean hasCameraVideo();

    /**
     * Indicates if local screen sharing exists
     * @return true if local video exists
     */
    boolean hasScreenShare();

    /**
     * Indicates whether remote cameraVideo exists
     * @return true if remote video exists
     */
    boolean hasRemoteCameraVideo();

    /**
     * Indicates if remote screen sharing exists
     * @return true if remote screen sharing exists
     */
    boolean hasRemoteScreenShare();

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
     * Gets a remote camera video track
     * @return remote camera video track
     */
    RTCVideoTrack remoteCameraTrack();

    /**
     * Gets a remote screen sharing video track
     * @return remote screen sharing video track
     */
    RTCVideoTrack remoteScreenShareTrack();

    /**
     * Sets camera orientation:
     * PORTRAIT (degrees: 0,180) or LANDSCAPE (degrees: 90,270)
     * @param orientation applied camera orientation
     */
    void cameraOrientation(VideoOptions.CameraOrientation orientation);

    /**
     * Gets camera orientation
     * @return current applied orientation
     */
    VideoOptions.CameraOrientation cameraOrientation();

    /**
     * Pause incoming video track
     */
    void pauseIncomingVideo() throws ActionFailedException;

    /**
     * Resume incoming video track
     */
    void resumeIncomingVideo() throws ActionFailedException;

    /**
     * Returns data channel object
     * @return data channel object
     */
    DataChannel dataChannel();

    /**
     * Set listener for remote network quality
     * @param remoteNetworkQualityEventListener event listener for remote network quality events
     */
    void setRemoteNetworkQualityEventListener(RemoteNetworkQualityEventListener remoteNetworkQualityEventListener);

    /**
     * Get listener for remote network quality
     * @return remote network quality event listener
     */
    RemoteNetworkQualityEventListener getRemoteNetworkQualityEventListener();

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
     * Hangup the call
     * Requires being in the state of CONNECTED | TALKING
     */
    @Override
    void hangup();
}
