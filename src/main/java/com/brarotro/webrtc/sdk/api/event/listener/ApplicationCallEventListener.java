package com.brarotro.webrtc.sdk.api.event.listener;

import com.brarotro.webrtc.sdk.api.event.call.CallEarlyMediaEvent;
import com.brarotro.webrtc.sdk.api.event.call.CallEstablishedEvent;
import com.brarotro.webrtc.sdk.api.event.call.CallHangupEvent;
import com.brarotro.webrtc.sdk.api.event.call.CallRecordingStartedEvent;
import com.brarotro.webrtc.sdk.api.event.call.CallRecordingStoppedEvent;
import com.brarotro.webrtc.sdk.api.event.call.CallRingingEvent;
import com.brarotro.webrtc.sdk.api.event.call.CameraVideoAddedEvent;
import com.brarotro.webrtc.sdk.api.event.call.CameraVideoRemovedEvent;
import com.brarotro.webrtc.sdk.api.event.call.CameraVideoUpdatedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ConferenceJoinedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ConferenceLeftEvent;
import com.brarotro.webrtc.sdk.api.event.call.ConferenceRecordingStartedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ConferenceRecordingStoppedEvent;
import com.brarotro.webrtc.sdk.api.event.call.DialogJoinedEvent;
import com.brarotro.webrtc.sdk.api.event.call.DialogLeftEvent;
import com.brarotro.webrtc.sdk.api.event.call.DialogRecordingStartedEvent;
import com.brarotro.webrtc.sdk.api.event.call.DialogRecordingStoppedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ErrorEvent;
import com.brarotro.webrtc.sdk.api.event.call.MachineDetectionFailedEvent;
import com.brarotro.webrtc.sdk.api.event.call.MachineDetectionFinishedEvent;
import com.brarotro.webrtc.sdk.api.event.call.MessageReceivedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ParticipantBlindedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ParticipantCameraVideoAddedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ParticipantCameraVideoRemovedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ParticipantDeafEvent;
import com.brarotro.webrtc.sdk.api.event.call.ParticipantDisconnectedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ParticipantJoinedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ParticipantJoiningEvent;
import com.brarotro.webrtc.sdk.api.event.call.ParticipantLeftEvent;
import com.brarotro.webrtc.sdk.api.event.call.ParticipantMutedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ParticipantReconnectedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ParticipantRoleChangedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ParticipantScreenShareAddedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ParticipantScreenShareRemovedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ParticipantStartedTalkingEvent;
import com.brarotro.webrtc.sdk.api.event.call.ParticipantStoppedTalkingEvent;
import com.brarotro.webrtc.sdk.api.event.call.ParticipantUnblindedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ParticipantUndeafEvent;
import com.brarotro.webrtc.sdk.api.event.call.ParticipantUnmutedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ReconnectedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ReconnectingEvent;
import com.brarotro.webrtc.sdk.api.event.call.RoleChangedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ScreenShareAddedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ScreenShareRemovedEvent;
import com.brarotro.webrtc.sdk.api.event.call.StartedTalkingEvent;
import com.brarotro.webrtc.sdk.api.event.call.StoppedTalkingEvent;
import com.brarotro.webrtc.sdk.api.event.call.TalkingWhileMutedEvent;

/**
 * Defines callbacks triggered when application events (call,media state, connectivity events, etc) occur.
 */
public interface ApplicationCallEventListener {

    /**
     * Triggered on remote end accept, also triggered when placing call in preconnect stage and ringing tone can be heard in speaker.
     *
     * @param event structured {@link CallRingingEvent} event's data.
     */
    void onRinging(CallRingingEvent event);

    /**
     * Triggered on remote end accept, but when early media was sent occur on trunk.
     *
     * @param event structured {@link CallEarlyMediaEvent} event's data.
     */
    void onEarlyMedia(CallEarlyMediaEvent event);

    /**
     * Triggered when the call is about to be established. This event includes any
     * Explicit call set-up or early media scenario.
     *
     * @param event structured {@link CallEstablishedEvent} event's data.
     */
    void onEstablished(CallEstablishedEvent event);

    /**
     * Triggered when the call has ended. This event covers all the call-ending scenarios such as
     * ordinary hang up, failure, rejection and all the other reasons.
     *
     * @param event structured {@link CallHangupEvent} event's data.
     */
    void onHangup(CallHangupEvent event);

    /**
     * Triggered when an error occurs for the underlying call, e.g. network timeout, etc.
     *
     * @param event structured {@link ErrorEvent} event's data.
     */

    void onError(ErrorEvent event);

    /**
     * Triggered when the remote video stream is added in the call.
     *
     * @param event structured {@link CameraVideoAddedEvent} event's data.
     */
    void onCameraVideoAdded(CameraVideoAddedEvent event);

    /**
     * Triggered when the remote video stream is updated in the call.
     *
     * @param event structured {@link CameraVideoUpdatedEvent} event's data.
     */
    void onCameraVideoUpdated(CameraVideoUpdatedEvent event);

    /**
     * Triggered when the remote video stream is removed from the call.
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
     * Triggered when CallParticipantRole.PARTICIPANT participant joined to CONFERENCE type call.
     *
     * @param event structured {@link ConferenceJoinedEvent} event's data.
     */

    void onConferenceJoined(ConferenceJoinedEvent event);

    /**
     * Triggered when CallParticipantRole.PARTICIPANT participant left to CONFERENCE type call.
     *
     * @param event structured {@link ConferenceLeftEvent} event's data.
     */
    void onConferenceLeft(ConferenceLeftEvent event);

    /**
     * Triggered when participant initiated joining to call.
     *
     * @param event structured {@link ParticipantJoiningEvent} event's data.
     */
    void onParticipantJoining(ParticipantJoiningEvent event);

    /**
     * Triggered when a participant joined to call.
     *
     * @param event structured {@link ParticipantJoinedEvent} event's data.
     */
    void onParticipantJoined(ParticipantJoinedEvent event);

    /**
     * Triggered when a participant left to call.
     *
     * @param event structured {@link ParticipantLeftEvent} event's data.
     */
    void onParticipantLeft(ParticipantLeftEvent event);

    /**
     * Triggered when a participant added camera feed into room.
     *
     * @param event structured {@link ParticipantCameraVideoAddedEvent} event's data.
     */
    void onParticipantCameraVideoAdded(ParticipantCameraVideoAddedEvent event);

    /**
     * Triggered when a participant removed camera feed from the room.
     *
     * @param event structured {@link ParticipantCameraVideoRemovedEvent} event's data.
     */
    void onParticipantCameraVideoRemoved(ParticipantCameraVideoRemovedEvent event);

    /**
     * Triggered when a participant added a screen sharing feed into the room.
     *
     * @param event structured {@link ParticipantScreenShareAddedEvent} event's data.
     */
    void onParticipantScreenShareAdded(ParticipantScreenShareAddedEvent event);

    /**
     * Triggered when a participant removed a screen sharing feed from the room.
     *
     * @param event structured {@link ParticipantScreenShareRemovedEvent} event's data.
     */
    void onParticipantScreenShareRemoved(ParticipantScreenShareRemovedEvent event);

    /**
     * Triggered when a participant muted.
     *
     * @param event structured {@link ParticipantMutedEvent} event's data.
     */
    void onParticipantMuted(ParticipantMutedEvent event);

    /**
     * Triggered when a participant unmuted.
     *
     * @param event structured {@link ParticipantUnmutedEvent} event's data.
     */
    void onParticipantUnmuted(ParticipantUnmutedEvent event);

    /**
     * Triggered when the participant can no longer hear remote participants audio stream.
     *
     * @param event structured {@link ParticipantDeafEvent} event's data.
     */
    void onParticipantDeaf(ParticipantDeafEvent event);

    /**
     * Triggered when the participant can hear remote participants audio stream.
     *
     * @param event structured {@link ParticipantUndeafEvent} event's data.
     */
    void onParticipantUndeaf(ParticipantUndeafEvent event);

    /**
     * Triggered when the participant no longer receives video streams sent by other participants.
     *
     * @param event structured {@link ParticipantBlindedEvent} event's data.
     */
    void onParticipantBlinded(ParticipantBlindedEvent event);

    /**
     * Triggers when the participant receives video streams sent by other participants.
     *
     * @param event structured {@link ParticipantUnblindedEvent} event's data.
     */
    void onParticipantUnblinded(ParticipantUnblindedEvent event);

    /**
     * Triggered when local media stream is started talking.
     *
     * @param event structured {@link StartedTalkingEvent} event's data.
     */
    void onStartedTalking(StartedTalkingEvent event);

    /**
     * Triggered when local media stream is stopped talking.
     *
     * @param event structured {@link StoppedTalkingEvent} event's data.
     */
    void onStoppedTalking(StoppedTalkingEvent event);

    /**
     * Triggered when participant is started talking.
     *
     * @param event structured {@link ParticipantStartedTalkingEvent} event's data.
     */
    void onParticipantStartedTalking(ParticipantStartedTalkingEvent event);

    /**
     * Triggered when participant is stopped talking.
     *
     * @param event structured {@link ParticipantStoppedTalkingEvent} event's data.
     */
    void onParticipantStoppedTalking(ParticipantStoppedTalkingEvent event);

    /**
     * Triggered when local participant joined to call.
     *
     * @param event structured {@link DialogJoinedEvent} event's data.
     */
    void onDialogJoined(DialogJoinedEvent event);

    /**
     * Triggered when local participant left the call.
     *
     * @param event structured {@link DialogLeftEvent} event's data.
     */
    void onDialogLeft(DialogLeftEvent event);

    /**
     * Triggered on start reconnecting process.
     *
     * @param event structured {@link ReconnectingEvent} event's data.
     */
    void onReconnecting(ReconnectingEvent event);

    /**
     * Triggered on finish reconnecting process.
     *
     * @param event structured {@link ReconnectedEvent} event's data.
     */
    void onReconnected(ReconnectedEvent event);

    /**
     * Triggered when a room participant disconnected (network issues) and is reconnecting to the call.
     *
     * @param event structured {@link ParticipantDisconnectedEvent} event's data.
     */
    void onParticipantDisconnected(ParticipantDisconnectedEvent event);

    /**
     * Triggered when a room participant reconnects to the call after temporary network disconnection.
     *
     * @param event structured {@link ParticipantReconnectedEvent} event's data.
     */
    void onParticipantReconnected(ParticipantReconnectedEvent event);

    /**
     * Triggered when call audio recording started.
     *
     * @param event structured {@link CallRecordingStartedEvent} event's data.
     */
    void onCallRecordingStarted(CallRecordingStartedEvent event);

    /**
     * Triggered when call audio recording stopped.
     *
     * @param event structured {@link CallRecordingStoppedEvent} event's data.
     */
    void onCallRecordingStopped(CallRecordingStoppedEvent event);

    /**
     * Triggered when dialog audio recording started.
     *
     * @param event structured {@link DialogRecordingStartedEvent} event's data.
     */
    void onDialogRecordingStarted(DialogRecordingStartedEvent event);

    /**
     * Triggered when dialog audio recording stopped.
     *
     * @param event structured {@link DialogRecordingStoppedEvent} event's data.
     */
    void onDialogRecordingStopped(DialogRecordingStoppedEvent event);

    /**
     * Triggered when conference audio recording started.
     *
     * @param event structured {@link ConferenceRecordingStartedEvent} event's data.
     */
    void onConferenceRecordingStarted(ConferenceRecordingStartedEvent event);

    /**
     * Triggered when conference audio recording stopped.
     *
     * @param event structured {@link ConferenceRecordingStoppedEvent} event's data.
     */
    void onConferenceRecordingStopped(ConferenceRecordingStoppedEvent event);

    /**
     * Triggered when call role changed.
     *
     * @param event structured {@link RoleChangedEvent} event's data.
     */
    void onRoleChanged(RoleChangedEvent event);

    /**
     * Triggered when participant role changed.
     *
     * @param event structured {@link ParticipantRoleChangedEvent} event's data.
     */

    void onParticipantRoleChanged(ParticipantRoleChangedEvent event);

    /**
     * Triggered when detected talking, but also muted.
     *
     * @param event structured {@link TalkingWhileMutedEvent} event's data.
     */
    void onTalkingWhileMuted(TalkingWhileMutedEvent event);

    /**
     * Triggered when detected incoming message.
     *
     * @param event structured {@link MessageReceivedEvent} event's data.
     */
    void onMessageReceived(MessageReceivedEvent event);

    /**
     * Triggered when the phone call autodetection finished with a detection result.
     *
     * @param event structured {@link MachineDetectionFinishedEvent} event's data.
     */
    void onMachineDetectionFinished(MachineDetectionFinishedEvent event);

    /**
     * Triggered when the phone call autodetection failed to process.
     *
     * @param event structured {@link MachineDetectionFailedEvent} event's data.
     */
    void onMachineDetectionFailed(MachineDetectionFailedEvent event);

}
