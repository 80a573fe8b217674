/*
 * Declares the callbacks for a call that can also carry conference membership. They fall into five
 * groups: call progress (ringing, early media, established, hangup, error), local camera and
 * screen-share tracks, the local side joining or leaving a conference, other participants joining
 * and leaving, and each participant's video, mute, deafen and talking state. It does not extend
 * BasicCallEventListener but repeats its five methods with identical signatures, so one class can
 * implement both with a single set of methods. Its members match RoomCallEventListener except that
 * join and leave take conference events instead of room events.
 */
package com.brarotro.webrtc.sdk.api.event;

import com.brarotro.webrtc.sdk.api.event.application.CameraVideoAddedEvent;
import com.brarotro.webrtc.sdk.api.event.application.CameraVideoUpdatedEvent;
import com.brarotro.webrtc.sdk.api.event.application.ConferenceJoinedEvent;
import com.brarotro.webrtc.sdk.api.event.application.ConferenceLeftEvent;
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
import com.brarotro.webrtc.sdk.api.event.application.ScreenShareAddedEvent;
import com.brarotro.webrtc.sdk.api.event.call.CallEarlyMediaEvent;
import com.brarotro.webrtc.sdk.api.event.call.CallEstablishedEvent;
import com.brarotro.webrtc.sdk.api.event.call.CallHangupEvent;
import com.brarotro.webrtc.sdk.api.event.call.CallRingingEvent;
import com.brarotro.webrtc.sdk.api.event.conference.ErrorEvent;

public interface ApplicationCallEventListener {

    void onRinging(CallRingingEvent ringing);

    void onEarlyMedia(CallEarlyMediaEvent earlyMediaEvent);

    void onEstablished(CallEstablishedEvent established);

    void onHangup(CallHangupEvent hangup);

    /**
     * The error type comes from the conference event package, not the CallErrorEvent that
     * CallEventListener uses.
     */
    void onError(ErrorEvent error);

    void onCameraVideoAdded(CameraVideoAddedEvent cameraVideoAdded);

    void onCameraVideoUpdated(CameraVideoUpdatedEvent cameraVideoUpdated);

    /**
     * The local removal callbacks carry no event object, unlike their added counterparts.
     */
    void onCameraVideoRemoved();

    void onScreenShareAdded(ScreenShareAddedEvent screenShareAdded);

    void onScreenShareRemoved();

    void onConferenceJoined(ConferenceJoinedEvent conferenceJoinedEvent);

    void onConferenceLeft(ConferenceLeftEvent conferenceLeftEvent);

    /**
     * Joining and joined are separate callbacks, each with its own event type.
     */
    void onParticipantJoining(ParticipantJoiningEvent participantJoining);

    void onParticipantJoined(ParticipantJoinedEvent participantJoined);

    void onParticipantLeft(ParticipantLeftEvent participantLeft);

    void onParticipantCameraVideoAdded(ParticipantCameraVideoAddedEvent participantCameraVideoAddedEvent);

    void onParticipantCameraVideoRemoved(ParticipantCameraVideoRemovedEvent participantCameraVideoRemovedEvent);

    void onParticipantScreenShareAdded(ParticipantScreenShareAddedEvent participantScreenShareAddedEvent);

    void onParticipantScreenShareRemoved(ParticipantScreenShareRemovedEvent participantScreenShareRemovedEvent);

    void onParticipantMuted(ParticipantMutedEvent participantMutedEvent);

    void onParticipantUnmuted(ParticipantUnmutedEvent participantUnmutedEvent);

    /**
     * Deaf and undeaf are reported apart from mute and unmute, each pair with its own event types.
     */
    void onParticipantDeaf(ParticipantDeafEvent participantDeafEvent);

    void onParticipantUndeaf(ParticipantUndeafEvent participantUndeafEvent);

    /**
     * Talking start and stop arrive as two callbacks rather than one callback with a flag.
     */
    void onParticipantStartedTalking(ParticipantStartedTalkingEvent participantStartedTalkingEvent);

    void onParticipantStoppedTalking(ParticipantStoppedTalkingEvent participantStoppedTalkingEvent);
}
