package com.brarotro.webrtc.sdk.api.event.listener;

import com.brarotro.webrtc.sdk.api.event.call.CameraVideoAddedEvent;
import com.brarotro.webrtc.sdk.api.event.call.CameraVideoRemovedEvent;
import com.brarotro.webrtc.sdk.api.event.call.CameraVideoUpdatedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ErrorEvent;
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
import com.brarotro.webrtc.sdk.api.event.call.ParticipantScreenShareAddedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ParticipantScreenShareRemovedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ParticipantStartedTalkingEvent;
import com.brarotro.webrtc.sdk.api.event.call.ParticipantStoppedTalkingEvent;
import com.brarotro.webrtc.sdk.api.event.call.ParticipantUnblindedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ParticipantUndeafEvent;
import com.brarotro.webrtc.sdk.api.event.call.ParticipantUnmutedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ReconnectedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ReconnectingEvent;
import com.brarotro.webrtc.sdk.api.event.call.RoomJoinedEvent;
import com.brarotro.webrtc.sdk.api.event.call.RoomLeftEvent;
import com.brarotro.webrtc.sdk.api.event.call.RoomRecordingStartedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ScreenShareAddedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ScreenShareRemovedEvent;
import com.brarotro.webrtc.sdk.api.event.call.StartedTalkingEvent;
import com.brarotro.webrtc.sdk.api.event.call.StoppedTalkingEvent;
import com.brarotro.webrtc.sdk.api.event.call.TalkingWhileMutedEvent;

/**
 * Defines callbacks triggered when specific for room calls events occur.
 */
public interface RoomCallEventListener {

    /**
     * Triggered when an error occurs for the room call.
     *
     * @param event structured {@link ErrorEvent} event's data.
     */
    public void onError(ErrorEvent event);

    /**
     * Triggered when the remote video stream is added in the call.
     *
     * @param event structured {@link CameraVideoAddedEvent} event's data.
     */
    public void onCameraVideoAdded(CameraVideoAddedEvent event);

    /**
     * Triggered when the remote video stream is updated in the call.
     *
     * @param event structured {@link CameraVideoUpdatedEvent} event's data.
     */
    public void onCameraVideoUpdated(CameraVideoUpdatedEvent event);

    /**
     * Triggered when the remote video stream is removed from the call.
     *
     * @param event structured {@link CameraVideoRemovedEvent} event's data.
     */
    public void onCameraVideoRemoved(CameraVideoRemovedEvent event);

    /**
     * Triggered when a screen sharing feed is added into the call.
     *
     * @param event structured {@link ScreenShareAddedEvent} event's data.
     */
    public void onScreenShareAdded(ScreenShareAddedEvent event);

    /**
     * Triggered when a screen sharing feed is removed from the call.
     *
     * @param event structured {@link ScreenShareRemovedEvent} event's data.
     */
    public void onScreenShareRemoved(ScreenShareRemovedEvent event);

    /**
     * Triggered when local participant joined to room call type call.
     *
     * @param event structured {@link RoomJoinedEvent} event's data.
     */
    public void onRoomJoined(RoomJoinedEvent event);

    /**
     * Triggered when local participant left to room call type call.
     *
     * @param event structured {@link RoomLeftEvent} event's data.
     */
    public void onRoomLeft(RoomLeftEvent event);

    /**
     * Triggered when participant initiated joining to call.
     *
     * @param event structured {@link ParticipantJoiningEvent} event's data.
     */
    public void onParticipantJoining(ParticipantJoiningEvent event);

    /**
     * Triggered when a participant joined to call.
     *
     * @param event structured {@link ParticipantJoinedEvent} event's data.
     */
    public void onParticipantJoined(ParticipantJoinedEvent event);

    /**
     * Triggered when a participant left to call.
     *
     * @param event structured {@link ParticipantLeftEvent} event's data.
     */
    public void onParticipantLeft(ParticipantLeftEvent event);

    /**
     * Triggered when a participant added camera feed into room.
     *
     * @param event structured {@link ParticipantCameraVideoAddedEvent} event's data.
     */
    public void onParticipantCameraVideoAdded(ParticipantCameraVideoAddedEvent event);

    /**
     * Triggered when a participant removed camera feed from the room.
     *
     * @param event structured {@link ParticipantCameraVideoRemovedEvent} event's data.
     */
    public void onParticipantCameraVideoRemoved(ParticipantCameraVideoRemovedEvent event);

    /**
     * Triggered when a participant added a screen sharing feed into the room.
     *
     * @param event structured {@link ParticipantScreenShareAddedEvent} event's data.
     */
    public void onParticipantScreenShareAdded(ParticipantScreenShareAddedEvent event);

    /**
     * Triggered when a participant removed a screen sharing feed from the room.
     *
     * @param event structured {@link ParticipantScreenShareRemovedEvent} event's data.
     */
    public void onParticipantScreenShareRemoved(ParticipantScreenShareRemovedEvent event);

    /**
     * Triggered when a participant muted.
     *
     * @param event structured {@link ParticipantMutedEvent} event's data.
     */
    public void onParticipantMuted(ParticipantMutedEvent event);

    /**
     * Triggered when a participant unmuted.
     *
     * @param event structured {@link ParticipantUnmutedEvent} event's data.
     */
    public void onParticipantUnmuted(ParticipantUnmutedEvent event);

    /**
     * Triggered when the participant can no longer hear remote participants audio stream.
     *
     * @param event structured {@link ParticipantDeafEvent} event's data.
     */
    public void onParticipantDeaf(ParticipantDeafEvent event);

    /**
     * Triggered when the participant can hear remote participants audio stream.
     *
     * @param event structured {@link ParticipantUndeafEvent} event's data.
     */
    public void onParticipantUndeaf(ParticipantUndeafEvent event);

    /**
     * Triggered when the participant no longer receives video streams sent by other participants.
     *
     * @param event structured {@link ParticipantBlindedEvent} event's data.
     */
    public void onParticipantBlinded(ParticipantBlindedEvent event);

    /**
     * Triggers when the participant receives video streams sent by other participants.
     *
     * @param event structured {@link ParticipantUnblindedEvent} event's data.
     */
    public void onParticipantUnblinded(ParticipantUnblindedEvent event);

    /**
     * Triggers when local media stream is started talking.
     *
     * @param event structured {@link StartedTalkingEvent} event's data.
     */
    public void onStartedTalking(StartedTalkingEvent event);

    /**
     * Triggers when local media stream is stopped talking.
     *
     * @param event structured {@link StoppedTalkingEvent} event's data.
     */
    public void onStoppedTalking(StoppedTalkingEvent event);

    /**
     * Triggered when participant is started talking.
     *
     * @param event structured {@link ParticipantStartedTalkingEvent} event's data.
     */
    public void onParticipantStartedTalking(ParticipantStartedTalkingEvent event);

    /**
     * Triggers when participant is stopped talking.
     *
     * @param event structured {@link ParticipantStoppedTalkingEvent} event's data.
     */
    public void onParticipantStoppedTalking(ParticipantStoppedTalkingEvent event);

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
     * Triggered when a participant disconnected (e.g. network issues) and is attempting to reconnect.
     *
     * @param event structured {@link ParticipantDisconnectedEvent} event's data.
     */
    public void onParticipantDisconnected(ParticipantDisconnectedEvent event);

    /**
     * Triggered when a participant reconnected successfully after temporary network disconnection.
     *
     * @param event structured {@link ParticipantReconnectedEvent} event's data.
     */
    public void onParticipantReconnected(ParticipantReconnectedEvent event);

    /**
     * Triggered on started recording.
     *
     * @param event structured {@link RoomRecordingStartedEvent} event's data.
     */
    public void onRoomRecordingStarted(RoomRecordingStartedEvent event);

    /**
     * Triggered when detected talking, but also muted.
     *
     * @param event structured {@link TalkingWhileMutedEvent} event's data.
     */
    void onTalkingWhileMuted(TalkingWhileMutedEvent event);

}
