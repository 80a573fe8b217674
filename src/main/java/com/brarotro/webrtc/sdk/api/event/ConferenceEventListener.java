/*
 * Declares the callbacks a Conference reports to: the local side joining and leaving, other users
 * joining, leaving and changing mute state, local and remote camera and screen-share tracks
 * appearing or going away, and errors. Conference.setEventListener installs one, and
 * ConferenceInvite.accept takes one when joining.
 */
package com.brarotro.webrtc.sdk.api.event;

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

public interface ConferenceEventListener {

    void onJoined(JoinedEvent joinedEvent);
    void onUserJoined(UserJoinedEvent userJoinedEvent);
    void onUserMuted(UserMutedEvent userMutedEvent);
    void onUserUnmuted(UserUnmutedEvent userUnmutedEvent);
    void onUserLeft(UserLeftEvent userLeftEvent);

    void onLeft(LeftEvent leftEvent);

    /**
     * Local camera and local screen share both use LocalVideoAddedEvent, so the callback that
     * fires, not the event type, tells which track was added.
     */
    void onLocalCameraVideoAdded(LocalVideoAddedEvent localVideoAddedEvent);
    void onLocalCameraVideoRemoved();

    void onLocalScreenShareAdded(LocalVideoAddedEvent localVideoAddedEvent);
    void onLocalScreenShareRemoved();

    /**
     * Remote removals carry an event, unlike the no-argument local removal callbacks above.
     */
    void onUserCameraVideoAdded(UserCameraVideoAddedEvent userCameraVideoAddedEvent);
    void onUserCameraVideoRemoved(UserCameraVideoRemovedEvent userCameraVideoRemovedEvent);

    void onUserScreenShareAdded(UserScreenShareAddedEvent userScreenShareAddedEvent);
    void onUserScreenShareRemoved(UserScreenShareRemovedEvent userScreenShareRemovedEvent);

    /**
     * Uses the same ErrorEvent type as BasicCallEventListener.
     */
    void onError(ErrorEvent errorEvent);
}
