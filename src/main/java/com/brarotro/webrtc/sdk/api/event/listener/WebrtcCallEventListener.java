package com.brarotro.webrtc.sdk.api.event.listener;

import com.brarotro.webrtc.sdk.api.event.call.CameraVideoAddedEvent;
import com.brarotro.webrtc.sdk.api.event.call.CameraVideoRemovedEvent;
import com.brarotro.webrtc.sdk.api.event.call.CameraVideoUpdatedEvent;
import com.brarotro.webrtc.sdk.api.event.call.RemoteDisconnectedEvent;
import com.brarotro.webrtc.sdk.api.event.call.RemoteReconnectedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ScreenShareAddedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ScreenShareRemovedEvent;

/**
 * Defines callbacks for additional events triggered for WebRTC calls.
 */
public interface WebrtcCallEventListener extends CallEventListener {

    /**
     * Triggered when the video stream is added in the call.
     *
     * @param event structured {@link CameraVideoAddedEvent} event's data.
     */
    void onCameraVideoAdded(CameraVideoAddedEvent event);

    /**
     * Triggered when the video stream is updated in the call.
     *
     * @param event structured {@link CameraVideoUpdatedEvent} event's data.
     */
    void onCameraVideoUpdated(CameraVideoUpdatedEvent event);

    /**
     * Triggered when the video stream is removed from the call.
     *
     * @param event structured {@link CameraVideoRemovedEvent} event's data.
     */
    void onCameraVideoRemoved(CameraVideoRemovedEvent event);

    /**
     * Triggered when a screen sharing feed is added into the call.
     *
     * @param event structured {@link ScreenShareAddedEvent} event's data.
     */
    void onScreenShareAdded(ScreenShareAddedEvent event);

    /**
     * Triggered when a screen sharing feed is removed from the call.
     *
     * @param event structured {@link ScreenShareRemovedEvent} event's data.
     */
    void onScreenShareRemoved(ScreenShareRemovedEvent event);

    /**
     * Triggered when the remote participant added a camera video stream.
     *
     * @param event structured {@link CameraVideoAddedEvent} event's data.
     */
    void onRemoteCameraVideoAdded(CameraVideoAddedEvent event);

    /**
     * Triggered when the remote participant removed the camera video stream.
     */
    void onRemoteCameraVideoRemoved();

    /**
     * Triggered when the remote participant added a screen sharing feed.
     *
     * @param event structured {@link ScreenShareAddedEvent} event's data.
     */
    void onRemoteScreenShareAdded(ScreenShareAddedEvent event);

    /**
     * Triggered when the remote participant removed the screen sharing feed.
     */
    void onRemoteScreenShareRemoved();

    /**
     * Triggered when the remote participant muted.
     */
    void onRemoteMuted();

    /**
     * Triggered when the remote participant unmuted.
     */
    void onRemoteUnmuted();

    /**
     * Triggered when a remote participant disconnected (e.g. network issues) and is attempting to reconnect.
     *
     * @param event structured {@link RemoteDisconnectedEvent} event's data.
     */
    void onRemoteDisconnected(RemoteDisconnectedEvent event);

    /**
     * Triggered when a remote participant reconnected successfully after temporary network disconnection.
     *
     * @param event structured {@link RemoteReconnectedEvent} event's data.
     */
    void onRemoteReconnected(RemoteReconnectedEvent event);
}
