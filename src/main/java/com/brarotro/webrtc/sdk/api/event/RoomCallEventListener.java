/*
 * Declares the callbacks for a call tied to a room: call progress, local camera and screen-share
 * tracks, the local side joining or leaving the room, other participants joining and leaving, and
 * each participant's video, mute, deafen and talking state. Its methods are the same as
 * ApplicationCallEventListener's except onRoomJoined and onRoomLeft, which take room events in
 * place of conference events. The two interfaces are unrelated types, so a class implementing both
 * serves the shared callbacks through single methods.
 */
package com.brarotro.webrtc.sdk.api.event;

import com.brarotro.webrtc.sdk.api.event.application.CameraVideoAddedEvent;
import com.brarotro.webrtc.sdk.api.event.application.CameraVideoUpdatedEvent;
import com.brarotro.webrtc.sdk.api.event.application.ParticipantCameraVideoAddedEvent;
import com.brarotro.webrtc.sdk.api.event.application.ParticipantCameraVideoRemovedEvent;
import com.brarotro.webrtc.sdk.api.event.application.ParticipantDeafEvent;
import com.brarotro.webrtc.sdk.api.event.application.ParticipantJoinedEvent;
import com.brarotro.webrtc.sdk.api.event.application.ParticipantJoiningEvent;
import com.brarotro.webrtc.sdk.api.event.application.ParticipantLeftEvent;
import com.brarotro.webrtc.sdk.api.event.application.ParticipantMutedEvent;
import com.brarotro.webrtc.sdk.api.event.application.ParticipantScreenShareAddedEvent;
import com.brarotro.webrtc.sdk.api.event.application.ParticipantScreenShareRemovedEvent;
import com.brarotro.webrtc.sdk.api.event.application.ParticipantStartedTalkingEvent;
import com.brarotro.webrtc.sdk.api.event.application.ParticipantStoppedTalkingEvent;
import com.brarotro.webrtc.sdk.api.event.application.ParticipantUndeafEvent;
import com.brarotro.webrtc.sdk.api.event.application.ParticipantUnmutedEvent;
import com.brarotro.webrtc.sdk.api.event.application.RoomJoinedEvent;
import com.brarotro.webrtc.sdk.api.event.application.RoomLeftEvent;
import com.brarotro.webrtc.sdk.api.event.application.ScreenShareAddedEvent;
import com.brarotro.webrtc.sdk.api.event.call.CallEarlyMediaEvent;
import com.brarotro.webrtc.sdk.api.event.call.CallEstablishedEvent;
import com.brarotro.webrtc.sdk.api.event.call.CallHangupEvent;
import com.brarotro.webrtc.sdk.api.event.call.CallRingingEvent;
import com.brarotro.webrtc.sdk.api.event.conference.ErrorEvent;

public interface RoomCallEventListener {

    void onRinging(CallRingingEvent ringing);

    void onEarlyMedia(CallEarlyMediaEvent earlyMediaEvent);

    void onEstablished(CallEstablishedEvent established);

    void onHangup(CallHangupEvent hangup);

    /**
     * Errors use the conference package's ErrorEvent here as well, matching
     * BasicCallEventListener.
     */
    void onError(ErrorEvent error);

    void onCameraVideoAdded(CameraVideoAddedEvent cameraVideoAdded);

    /**
     * Camera updates have their own callback and event type, separate from added and removed.
     */
    void onCameraVideoUpdated(CameraVideoUpdatedEvent cameraVideoUpdated);

    void onCameraVideoRemoved();

    void onScreenShareAdded(ScreenShareAddedEvent screenShareAdded);

    void onScreenShareRemoved();

    /**
     * Room join and leave are the only members whose event types differ from
     * ApplicationCallEventListener.
     */
    void onRoomJoined(RoomJoinedEvent roomJoinedEvent);

    void onRoomLeft(RoomLeftEvent roomLeftEvent);

    /**
     * Joining and joined are distinct callbacks with distinct event types.
     */
    void onParticipantJoining(ParticipantJoiningEvent participantJoining);

    void onParticipantJoined(ParticipantJoinedEvent participantJoined);

    void onParticipantLeft(ParticipantLeftEvent participantLeft);

    /**
     * Participant video callbacks carry events for both addition and removal, while the local
     * removal callbacks above take none.
     */
    void onParticipantCameraVideoAdded(ParticipantCameraVideoAddedEvent participantCameraVideoAddedEvent);

    void onParticipantCameraVideoRemoved(ParticipantCameraVideoRemovedEvent participantCameraVideoRemovedEvent);

    void onParticipantScreenShareAdded(ParticipantScreenShareAddedEvent participantScreenShareAddedEvent);

    void onParticipantScreenShareRemoved(ParticipantScreenShareRemovedEvent participantScreenShareRemovedEvent);

    void onParticipantMuted(ParticipantMutedEvent participantMutedEvent);

    void onParticipantUnmuted(ParticipantUnmutedEvent participantUnmutedEvent);

    /**
     * Deaf state is reported separately from mute state.
     */
    void onParticipantDeaf(ParticipantDeafEvent participantDeafEvent);

    void onParticipantUndeaf(ParticipantUndeafEvent participantUndeafEvent);

    /**
     * Talking start and stop come as a pair of callbacks.
     */
    void onParticipantStartedTalking(ParticipantStartedTalkingEvent participantStartedTalkingEvent);

    void onParticipantStoppedTalking(ParticipantStoppedTalkingEvent participantStoppedTalkingEvent);
}
