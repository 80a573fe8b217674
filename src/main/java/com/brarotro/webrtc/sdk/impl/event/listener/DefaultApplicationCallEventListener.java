/*
 * Implements every ApplicationCallEventListener callback with a body that returns at once. Because
 * the class is not abstract, an instance can be passed wherever a listener is needed. The class
 * holds no state and no callback calls another, so overriding one changes nothing about the rest.
 * An event without an override is dropped when the call returns: nothing is logged, queued or
 * counted, and a later override never sees earlier events.
 */
package com.brarotro.webrtc.sdk.impl.event.listener;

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
import com.brarotro.webrtc.sdk.api.event.listener.ApplicationCallEventListener;

/**
 * Every callback is empty. Wrappers subclass it and override only the events they pass on.
 */
public class DefaultApplicationCallEventListener implements ApplicationCallEventListener {

    /**
     * Nothing here tracks call progress, so a subclass that overrides onRinging is not also told
     * about early media, establishment or hangup unless it overrides those too.
     */
    @Override
    public void onRinging(CallRingingEvent event) {
    }

    @Override
    public void onEarlyMedia(CallEarlyMediaEvent event) {
    }

    @Override
    public void onEstablished(CallEstablishedEvent event) {
    }

    /**
     * No cleanup or release happens here; anything that must follow the end of a call belongs in
     * an override.
     */
    @Override
    public void onHangup(CallHangupEvent event) {
    }

    /**
     * The error event is neither logged nor rethrown, so without an override an error is invisible
     * through this listener.
     */
    @Override
    public void onError(ErrorEvent event) {
    }

    /**
     * Added, updated and removed are three separate callbacks; overriding only this one leaves a
     * subclass unaware when that video later changes or goes away.
     */
    @Override
    public void onCameraVideoAdded(CameraVideoAddedEvent event) {
    }

    @Override
    public void onCameraVideoUpdated(CameraVideoUpdatedEvent event) {
    }

    @Override
    public void onCameraVideoRemoved(CameraVideoRemovedEvent event) {
    }

    @Override
    public void onScreenShareAdded(ScreenShareAddedEvent event) {
    }

    @Override
    public void onScreenShareRemoved(ScreenShareRemovedEvent event) {
    }

    /**
     * Joined and left are separate callbacks; overriding only one leaves a subclass unaware of the
     * other half of the transition.
     */
    @Override
    public void onConferenceJoined(ConferenceJoinedEvent event) {
    }

    @Override
    public void onConferenceLeft(ConferenceLeftEvent event) {
    }

    /**
     * Joining and joined arrive as two callbacks, and neither implementation here waits for or
     * depends on the other.
     */
    @Override
    public void onParticipantJoining(ParticipantJoiningEvent event) {
    }

    @Override
    public void onParticipantJoined(ParticipantJoinedEvent event) {
    }

    @Override
    public void onParticipantLeft(ParticipantLeftEvent event) {
    }

    @Override
    public void onParticipantCameraVideoAdded(ParticipantCameraVideoAddedEvent event) {
    }

    @Override
    public void onParticipantCameraVideoRemoved(ParticipantCameraVideoRemovedEvent event) {
    }

    @Override
    public void onParticipantScreenShareAdded(ParticipantScreenShareAddedEvent event) {
    }

    @Override
    public void onParticipantScreenShareRemoved(ParticipantScreenShareRemovedEvent event) {
    }

    /**
     * Muted, deaf and blinded each have one callback per direction, so a subclass that mirrors
     * participant state must override both halves or its copy stays stuck.
     */
    @Override
    public void onParticipantMuted(ParticipantMutedEvent event) {
    }

    @Override
    public void onParticipantUnmuted(ParticipantUnmutedEvent event) {
    }

    @Override
    public void onParticipantDeaf(ParticipantDeafEvent event) {
    }

    @Override
    public void onParticipantUndeaf(ParticipantUndeafEvent event) {
    }

    @Override
    public void onParticipantBlinded(ParticipantBlindedEvent event) {
    }

    @Override
    public void onParticipantUnblinded(ParticipantUnblindedEvent event) {
    }

    @Override
    public void onStartedTalking(StartedTalkingEvent event) {
    }

    @Override
    public void onStoppedTalking(StoppedTalkingEvent event) {
    }

    @Override
    public void onParticipantStartedTalking(ParticipantStartedTalkingEvent event) {
    }

    @Override
    public void onParticipantStoppedTalking(ParticipantStoppedTalkingEvent event) {
    }

    @Override
    public void onDialogJoined(DialogJoinedEvent event) {
    }

    @Override
    public void onDialogLeft(DialogLeftEvent event) {
    }

    /**
     * Reconnecting and reconnected are both ignored; an override of only onReconnecting would
     * never learn that the connection came back.
     */
    @Override
    public void onReconnecting(ReconnectingEvent event) {
    }

    @Override
    public void onReconnected(ReconnectedEvent event) {
    }

    @Override
    public void onParticipantDisconnected(ParticipantDisconnectedEvent event) {
    }

    @Override
    public void onParticipantReconnected(ParticipantReconnectedEvent event) {
    }

    /**
     * Call, dialog and conference recording each have separate start and stop callbacks, six in
     * all; each must be overridden on its own.
     */
    @Override
    public void onCallRecordingStarted(CallRecordingStartedEvent event) {
    }

    @Override
    public void onCallRecordingStopped(CallRecordingStoppedEvent event) {
    }

    @Override
    public void onDialogRecordingStarted(DialogRecordingStartedEvent event) {
    }

    @Override
    public void onDialogRecordingStopped(DialogRecordingStoppedEvent event) {
    }

    @Override
    public void onConferenceRecordingStarted(ConferenceRecordingStartedEvent event) {
    }

    @Override
    public void onConferenceRecordingStopped(ConferenceRecordingStoppedEvent event) {
    }

    /**
     * Separate from onParticipantRoleChanged below; overriding one does not route the other.
     */
    @Override
    public void onRoleChanged(RoleChangedEvent event) {
    }

    @Override
    public void onParticipantRoleChanged(ParticipantRoleChangedEvent event) {
    }

    @Override
    public void onTalkingWhileMuted(TalkingWhileMutedEvent event) {
    }

    /**
     * A received message is discarded here; nothing buffers it, so a listener that overrides this
     * later sees only new messages.
     */
    @Override
    public void onMessageReceived(MessageReceivedEvent event) {
    }

    /**
     * Finished and failed are separate outcomes; a subclass waiting for a detection result must
     * override both, or a failure goes unnoticed.
     */
    @Override
    public void onMachineDetectionFinished(MachineDetectionFinishedEvent event) {
    }

    @Override
    public void onMachineDetectionFailed(MachineDetectionFailedEvent event) {
    }
}
