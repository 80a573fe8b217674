/*
 * Implements every conference event callback as a no-op, so an instance can fill the listener slot
 * and each conference event reaching it is ignored. Subclasses can override only the callbacks
 * they need.
 */
package com.brarotro.webrtc.sdk.impl.event;

import com.brarotro.webrtc.sdk.api.event.ConferenceEventListener;
import com.brarotro.webrtc.sdk.api.event.conference.ErrorEvent;
import com.brarotro.webrtc.sdk.api.event.conference.JoinedEvent;
import com.brarotro.webrtc.sdk.api.event.conference.LeftEvent;
import com.brarotro.webrtc.sdk.api.event.conference.LocalVideoAddedEvent;
import com.brarotro.webrtc.sdk.api.event.conference.UserCameraVideoAddedEvent;
import com.brarotro.webrtc.sdk.api.event.conference.UserCameraVideoRemovedEvent;
import com.brarotro.webrtc.sdk.api.event.conference.UserJoinedEvent;
import com.brarotro.webrtc.sdk.api.event.conference.UserLeftEvent;
import com.brarotro.webrtc.sdk.api.event.conference.UserMutedEvent;
import com.brarotro.webrtc.sdk.api.event.conference.UserScreenShareAddedEvent;
import com.brarotro.webrtc.sdk.api.event.conference.UserScreenShareRemovedEvent;
import com.brarotro.webrtc.sdk.api.event.conference.UserUnmutedEvent;

/**
 * Covers joining and leaving, other users' presence and mute state, and camera and screen-share
 * video for both the local user and others.
 */
public class DefaultConferenceEventListener implements ConferenceEventListener {

    @Override
    public void onJoined(JoinedEvent joinedEvent) {
        // empty implementation
    }

    @Override
    public void onUserJoined(UserJoinedEvent userJoinedEvent) {
        // empty implementation
    }

    @Override
    public void onUserMuted(UserMutedEvent userMutedEvent) {
        // empty implementation
    }

    @Override
    public void onUserUnmuted(UserUnmutedEvent userUnmutedEvent) {
        // empty implementation
    }

    @Override
    public void onUserLeft(UserLeftEvent userLeftEvent) {
        // empty implementation
    }

    /**
     * The local user leaving is ignored here, separately from other users leaving, which arrives
     * through onUserLeft.
     */
    @Override
    public void onLeft(LeftEvent leftEvent) {
        // empty implementation
    }

    @Override
    public void onLocalCameraVideoAdded(LocalVideoAddedEvent localVideoAddedEvent) {
        // empty implementation
    }

    /**
     * Camera removal carries no event object, while the matching added callback receives a
     * LocalVideoAddedEvent.
     */
    @Override
    public void onLocalCameraVideoRemoved() {
        // empty implementation
    }

    /**
     * Screen-share additions use the same LocalVideoAddedEvent type as the camera callback, so
     * only the method called tells the two apart.
     */
    @Override
    public void onLocalScreenShareAdded(LocalVideoAddedEvent localVideoAddedEvent) {
        // empty implementation
    }

    /**
     * Like camera removal, screen-share removal takes no argument.
     */
    @Override
    public void onLocalScreenShareRemoved() {
        // empty implementation
    }

    @Override
    public void onUserCameraVideoAdded(UserCameraVideoAddedEvent userCameraVideoAddedEvent) {
        // empty implementation
    }

    @Override
    public void onUserCameraVideoRemoved(UserCameraVideoRemovedEvent userCameraVideoRemovedEvent) {
        // empty implementation
    }

    @Override
    public void onUserScreenShareAdded(UserScreenShareAddedEvent userScreenShareAddedEvent) {
        // empty implementation
    }

    @Override
    public void onUserScreenShareRemoved(UserScreenShareRemovedEvent userScreenShareRemovedEvent) {
        // empty implementation
    }

    /**
     * Conference errors are dropped here too; a subclass must override this method to learn of
     * failures.
     */
    @Override
    public void onError(ErrorEvent errorEvent) {
        // empty implementation
    }
}
