/*
 * Adds local and remote camera and screen-share changes and remote mute state to
 * BasicCallEventListener's call-progress callbacks. Remote additions reuse the local event types,
 * so only the callback tells which side a track belongs to. Remote removal and mute callbacks
 * carry no event.
 */
package com.brarotro.webrtc.sdk.api.event;

import com.brarotro.webrtc.sdk.api.event.application.CameraVideoAddedEvent;
import com.brarotro.webrtc.sdk.api.event.application.CameraVideoUpdatedEvent;
import com.brarotro.webrtc.sdk.api.event.application.ScreenShareAddedEvent;

public interface WebrtcCallEventListener extends BasicCallEventListener {

    void onCameraVideoAdded(CameraVideoAddedEvent cameraVideoAdded);

    void onCameraVideoUpdated(CameraVideoUpdatedEvent cameraVideoUpdated);

    void onCameraVideoRemoved();

    void onScreenShareAdded(ScreenShareAddedEvent screenShareAdded);

    void onScreenShareRemoved();

    void onRemoteCameraVideoAdded(CameraVideoAddedEvent cameraVideoAdded);

    void onRemoteCameraVideoRemoved();

    void onRemoteScreenShareAdded(ScreenShareAddedEvent remoteScreenShareAdded);

    void onRemoteScreenShareRemoved();

    void onRemoteMuted();

    void onRemoteUnmuted();
}
