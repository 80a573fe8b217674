/*
 * Turns a generic application call into a room call. The constructor maps room options and the
 * room name into an application-call request and places it through BrarotroRTC; nearly every
 * public method then delegates to the resulting ApplicationCall. Events flow the other way through
 * an anonymous adapter listener. The adapter clears participant roles, turns hangup and recording
 * events into room events, and forwards the rest to whichever RoomCallEventListener is current. A
 * room-joined event is produced only after both the call-established and conference-joined
 * callbacks have arrived, in either order, and that moment also stamps the join time used by
 * duration().
 */
package com.brarotro.webrtc.sdk.impl.call;

import android.os.Build;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.brarotro.webrtc.sdk.api.BrarotroRTC;
import com.brarotro.webrtc.sdk.api.call.ApplicationCall;
import com.brarotro.webrtc.sdk.api.call.DataChannel;
import com.brarotro.webrtc.sdk.api.call.RoomCall;
import com.brarotro.webrtc.sdk.api.device.AudioDeviceManager;
import com.brarotro.webrtc.sdk.api.event.call.CallEstablishedEvent;
import com.brarotro.webrtc.sdk.api.event.call.CallHangupEvent;
import com.brarotro.webrtc.sdk.api.event.call.CameraVideoAddedEvent;
import com.brarotro.webrtc.sdk.api.event.call.CameraVideoRemovedEvent;
import com.brarotro.webrtc.sdk.api.event.call.CameraVideoUpdatedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ConferenceJoinedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ConferenceRecordingStartedEvent;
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
import com.brarotro.webrtc.sdk.api.event.listener.ApplicationCallEventListener;
import com.brarotro.webrtc.sdk.api.event.listener.NetworkQualityEventListener;
import com.brarotro.webrtc.sdk.api.event.listener.ParticipantNetworkQualityEventListener;
import com.brarotro.webrtc.sdk.api.event.listener.RoomCallEventListener;
import com.brarotro.webrtc.sdk.api.exception.ActionFailedException;
import com.brarotro.webrtc.sdk.api.exception.IllegalStatusException;
import com.brarotro.webrtc.sdk.api.exception.MissingPermissionsException;
import com.brarotro.webrtc.sdk.api.model.CallStatus;
import com.brarotro.webrtc.sdk.api.model.RemoteVideo;
import com.brarotro.webrtc.sdk.api.model.participant.Participant;
import com.brarotro.webrtc.sdk.api.model.video.RTCVideoTrack;
import com.brarotro.webrtc.sdk.api.model.video.ScreenCapturer;
import com.brarotro.webrtc.sdk.api.options.ApplicationCallOptions;
import com.brarotro.webrtc.sdk.api.options.AudioOptions;
import com.brarotro.webrtc.sdk.api.options.InternalApplicationCallOptions;
import com.brarotro.webrtc.sdk.api.options.RoomCallOptions;
import com.brarotro.webrtc.sdk.api.options.VideoOptions;
import com.brarotro.webrtc.sdk.api.request.CallApplicationRequest;
import com.brarotro.webrtc.sdk.api.request.RoomRequest;
import com.brarotro.webrtc.sdk.impl.event.listener.DefaultApplicationCallEventListener;
import com.brarotro.webrtc.sdk.impl.model.FlowType;
import com.brarotro.webrtc.sdk.impl.util.CallOptionsUtil;
import com.brarotro.webrtc.sdk.impl.util.ValidationUtil;
import com.brarotro.webrtc.sdk.videofilter.VideoFilter;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Keeps no media state of its own beyond the join bookkeeping fields; status, participants, media,
 * listeners for network quality and the end time all come from the wrapped call.
 */
public class DefaultRoomCall implements RoomCall {

    /**
     * The underlying call that owns media, participant and status state; it is assigned once in
     * the constructor and never replaced, so every delegating method talks to the same call.
     */
    private final ApplicationCall applicationCall;
    private final RoomCallOptions options;
    private final String roomName;
    /**
     * The adapter reads this field on every event instead of capturing it, so a listener set later
     * through setEventListener takes effect for the next event; while it is null, incoming events
     * are dropped.
     */
    protected RoomCallEventListener roomCallEventListener;
    /**
     * Stays null until the first complete established-plus-joined pair is seen, and duration()
     * reports 0 while it is null.
     */
    private Date joinTime;
    /**
     * This field and joinedEvent latch the two halves of joining: each is stored as its callback
     * arrives, and both are cleared once the room-joined event has been emitted.
     */
    private CallEstablishedEvent establishedEvent;
    private ConferenceJoinedEvent joinedEvent;

    public DefaultRoomCall(BrarotroRTC brarotroRTC, RoomRequest roomRequest, RoomCallOptions roomCallOptions) throws IllegalStatusException, MissingPermissionsException {
        // The adapter is created here, before roomCallEventListener is assigned a few lines below;
        // that works because the adapter looks the field up when an event fires, not when it is
        // created.
        CallApplicationRequest callApplicationRequest = new CallApplicationRequest(roomRequest.getToken(), roomRequest.getContext(), roomRequest.getRoomName(), getApplicationCallEventListener());
        // mapOptions validates non-empty custom data and can throw IllegalStatusException, in
        // which case the constructor fails before callApplication is reached and no call is
        // placed.
        ApplicationCallOptions options = mapOptions(roomCallOptions, roomRequest.getRoomName());
        this.applicationCall = brarotroRTC.callApplication(callApplicationRequest, options);
        this.roomCallEventListener = roomRequest.getRoomCallEventListener();
        this.options = roomCallOptions;
        this.roomName = roomRequest.getRoomName();
    }

    @Override
    public String id() {
        return applicationCall.id();
    }

    @Override
    public RoomCallOptions options() {
        return options;
    }

    @Override
    public Map<String, String> customData() {
        // Comes from the options given at construction, so it holds only the caller's entries and
        // never the internal type, roomName or recordingOptions entries added in
        // getInternalCustomData.
        return options().getCustomData();
    }

    @Override
    public CallStatus status() {
        return applicationCall.status();
    }

    @Override
    public String name() {
        return roomName;
    }

    @Override
    public int duration() {
        // Measures up to the wrapped call's end time when it reports one, otherwise up to now, so
        // a room still in progress keeps growing. For example, joined at 12:00:00.000 and ended at
        // 12:01:30.900 gives 90900 ms, which is truncated to 90 seconds.
        return joinTime == null ? 0 : getDurationInSeconds(leaveTime() != null ? leaveTime() : new Date());
    }

    @Override
    public Date joinTime() {
        return joinTime;
    }

    @Override
    public Date leaveTime() {
        // The leave time is the wrapped call's end time; no separate leave timestamp is recorded
        // here.
        return applicationCall.endTime();
    }

    @Override
    public List<Participant> participants() {
        return applicationCall.participants();
    }

    @Override
    public Map<String, RemoteVideo> remoteVideos() {
        return applicationCall.remoteVideos();
    }

    @Override
    public void mute(boolean muted) throws ActionFailedException {
        applicationCall.mute(muted);
    }

    @Override
    public boolean muted() {
        return applicationCall.muted();
    }

    @Override
    public void speakerphone(boolean useSpeakerphoneOnAudio) {
        applicationCall.speakerphone(useSpeakerphoneOnAudio);
    }

    @Override
    public boolean speakerphone() {
        return applicationCall.speakerphone();
    }

    @Override
    public void sendDTMF(String dtmf) throws ActionFailedException {
        applicationCall.sendDTMF(dtmf);
    }

    @Override
    public void cameraVideo(boolean cameraVideo) throws ActionFailedException {
        applicationCall.cameraVideo(cameraVideo);
    }

    @Override
    public boolean hasCameraVideo() {
        return applicationCall.hasCameraVideo();
    }

    @Override
    public void startScreenShare(ScreenCapturer screenCapturer) throws ActionFailedException {
        // Screen sharing is handled entirely by the wrapped call, and its ActionFailedException
        // passes straight through to the caller.
        applicationCall.startScreenShare(screenCapturer);
    }

    @Override
    public void resetScreenShare() {
        applicationCall.resetScreenShare();
    }

    @Override
    public void stopScreenShare() throws ActionFailedException {
        applicationCall.stopScreenShare();
    }

    @Override
    public boolean hasScreenShare() {
        return applicationCall.hasScreenShare();
    }

    @Override
    public RTCVideoTrack localCameraTrack() {
        return applicationCall.localCameraTrack();
    }

    @Override
    public RTCVideoTrack localScreenShareTrack() {
        return applicationCall.localScreenShareTrack();
    }

    @Override
    public RoomCallEventListener getEventListener() {
        return roomCallEventListener;
    }

    @Override
    public void setEventListener(RoomCallEventListener eventListener) {
        // Only events delivered after this call reach the new listener; a room-joined event that
        // was already emitted is not replayed.
        this.roomCallEventListener = eventListener;
    }

    @Override
    public NetworkQualityEventListener getNetworkQualityEventListener() {
        return applicationCall.getNetworkQualityEventListener();
    }

    @Override
    public void setNetworkQualityEventListener(NetworkQualityEventListener listener) {
        // Unlike the room listener, this listener is stored on the wrapped call, which delivers
        // network quality events directly without passing through the adapter.
        this.applicationCall.setNetworkQualityEventListener(listener);
    }

    @Override
    public void cameraOrientation(VideoOptions.CameraOrientation cameraOrientation) {
        applicationCall.cameraOrientation(cameraOrientation);
    }

    @Override
    public VideoOptions.CameraOrientation cameraOrientation() {
        return applicationCall.cameraOrientation();
    }

    @Override
    public void pauseIncomingVideo() throws ActionFailedException {
        applicationCall.pauseIncomingVideo();
    }

    @Override
    public void resumeIncomingVideo() throws ActionFailedException {
        applicationCall.resumeIncomingVideo();
    }

    @Override
    public DataChannel dataChannel() {
        return applicationCall.dataChannel();
    }

    @Override
    public void leave() {
        // Leaving is a hangup of the wrapped call; the onHangup callback that follows is what
        // reports RoomLeftEvent to the listener.
        applicationCall.hangup();
    }

    @Override
    public AudioDeviceManager audioDeviceManager() {
        return applicationCall.audioDeviceManager();
    }

    @Override
    public void audioQualityMode(AudioOptions.AudioQualityMode audioQualityMode) {
        applicationCall.audioQualityMode(audioQualityMode);
    }

    @Override
    public AudioOptions.AudioQualityMode audioQualityMode() {
        return applicationCall.audioQualityMode();
    }

    @Override
    public void setParticipantNetworkQualityEventListener(ParticipantNetworkQualityEventListener listener) {
        applicationCall.setParticipantNetworkQualityEventListener(listener);
    }

    @Override
    public ParticipantNetworkQualityEventListener getParticipantNetworkQualityEventListener() {
        return applicationCall.getParticipantNetworkQualityEventListener();
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    @Override
    public @Nullable VideoFilter getVideoFilter() {
        return applicationCall.getVideoFilter();
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    @Override
    public void setVideoFilter(VideoFilter videoFilter) {
        applicationCall.setVideoFilter(videoFilter);
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    @Override
    public void clearVideoFilter() {
        // Clearing is expressed as setting a null filter through the same path as setVideoFilter.
        setVideoFilter(null);
    }

    /**
     * Protected so a subclass can supply a different adapter. The constructor calls it before any
     * field of this object is assigned, so an override must not depend on instance state at that
     * point.
     */
    protected ApplicationCallEventListener getApplicationCallEventListener() {
        // Overrides only the callbacks a room needs on top of DefaultApplicationCallEventListener;
        // each forwarding override checks the current listener for null before using it.
        return new DefaultApplicationCallEventListener() {
            @Override
            public void onEstablished(CallEstablishedEvent event) {
                // Latches the established half and tries to emit using whatever conference-joined
                // event is already stored; if none is stored yet, emitRoomJoinedEvent does nothing
                // and the join waits for onConferenceJoined.
                establishedEvent = event;
                emitRoomJoinedEvent(joinedEvent);
            }

            @Override
            public void onHangup(CallHangupEvent event) {
                // Hangup is reported as a room-left event that carries only the error code and the
                // total media stats from the hangup event.
                if (roomCallEventListener != null) {
                    roomCallEventListener.onRoomLeft(new RoomLeftEvent(event.getErrorCode(), event.getTotalMediaStats()));
                }
            }

            @Override
            public void onError(ErrorEvent event) {
                if (roomCallEventListener != null) {
                    roomCallEventListener.onError(event);
                }
            }

            @Override
            public void onCameraVideoAdded(CameraVideoAddedEvent event) {
                if (roomCallEventListener != null) {
                    roomCallEventListener.onCameraVideoAdded(event);
                }
            }

            @Override
            public void onCameraVideoUpdated(CameraVideoUpdatedEvent event) {
                if (roomCallEventListener != null) {
                    roomCallEventListener.onCameraVideoUpdated(event);
                }
            }

            @Override
            public void onCameraVideoRemoved(CameraVideoRemovedEvent event) {
                if (roomCallEventListener != null) {
                    roomCallEventListener.onCameraVideoRemoved(event);
                }
            }

            @Override
            public void onScreenShareAdded(ScreenShareAddedEvent event) {
                if (roomCallEventListener != null) {
                    roomCallEventListener.onScreenShareAdded(event);
                }
            }

            @Override
            public void onScreenShareRemoved(ScreenShareRemovedEvent event) {
                if (roomCallEventListener != null) {
                    roomCallEventListener.onScreenShareRemoved(event);
                }
            }

            @Override
            public void onConferenceJoined(ConferenceJoinedEvent event) {
                // Roles are cleared on every participant before latching, even with no listener
                // set, so the room-joined event built later never exposes a role.
                for (Participant participant : event.getParticipants()) {
                    participant.setRole(null);
                }
                // The event is latched before the emit attempt so that, if establishment arrived
                // earlier, the check in emitRoomJoinedEvent finds both halves present.
                joinedEvent = event;
                emitRoomJoinedEvent(event);
            }

            @Override
            public void onParticipantJoining(ParticipantJoiningEvent event) {
                if (roomCallEventListener != null) {
                    // The participant's role is cleared only when a listener exists, just before
                    // forwarding; with no listener the event is dropped untouched.
                    event.getParticipant().setRole(null);
                    roomCallEventListener.onParticipantJoining(event);
                }
            }

            @Override
            public void onParticipantJoined(ParticipantJoinedEvent event) {
                if (roomCallEventListener != null) {
                    event.getParticipant().setRole(null);
                    roomCallEventListener.onParticipantJoined(event);
                }
            }

            @Override
            public void onParticipantLeft(ParticipantLeftEvent event) {
                if (roomCallEventListener != null) {
                    event.getParticipant().setRole(null);
                    roomCallEventListener.onParticipantLeft(event);
                }
            }

            @Override
            public void onParticipantCameraVideoAdded(ParticipantCameraVideoAddedEvent event) {
                if (roomCallEventListener != null) {
                    event.getParticipant().setRole(null);
                    roomCallEventListener.onParticipantCameraVideoAdded(event);
                }
            }

            @Override
            public void onParticipantCameraVideoRemoved(ParticipantCameraVideoRemovedEvent event) {
                if (roomCallEventListener != null) {
                    event.getParticipant().setRole(null);
                    roomCallEventListener.onParticipantCameraVideoRemoved(event);
                }
            }

            @Override
            public void onParticipantScreenShareAdded(ParticipantScreenShareAddedEvent event) {
                if (roomCallEventListener != null) {
                    event.getParticipant().setRole(null);
                    roomCallEventListener.onParticipantScreenShareAdded(event);
                }
            }

            @Override
            public void onParticipantScreenShareRemoved(ParticipantScreenShareRemovedEvent event) {
                if (roomCallEventListener != null) {
                    event.getParticipant().setRole(null);
                    roomCallEventListener.onParticipantScreenShareRemoved(event);
                }
            }

            @Override
            public void onParticipantMuted(ParticipantMutedEvent event) {
                if (roomCallEventListener != null) {
                    event.getParticipant().setRole(null);
                    roomCallEventListener.onParticipantMuted(event);
                }
            }

            @Override
            public void onParticipantUnmuted(ParticipantUnmutedEvent event) {
                if (roomCallEventListener != null) {
                    event.getParticipant().setRole(null);
                    roomCallEventListener.onParticipantUnmuted(event);
                }
            }

            @Override
            public void onParticipantDeaf(ParticipantDeafEvent event) {
                if (roomCallEventListener != null) {
                    event.getParticipant().setRole(null);
                    roomCallEventListener.onParticipantDeaf(event);
                }
            }

            @Override
            public void onParticipantUndeaf(ParticipantUndeafEvent event) {
                if (roomCallEventListener != null) {
                    event.getParticipant().setRole(null);
                    roomCallEventListener.onParticipantUndeaf(event);
                }
            }

            @Override
            public void onParticipantBlinded(ParticipantBlindedEvent event) {
                if (roomCallEventListener != null) {
                    event.getParticipant().setRole(null);
                    roomCallEventListener.onParticipantBlinded(event);
                }
            }

            @Override
            public void onParticipantUnblinded(ParticipantUnblindedEvent event) {
                if (roomCallEventListener != null) {
                    event.getParticipant().setRole(null);
                    roomCallEventListener.onParticipantUnblinded(event);
                }
            }

            @Override
            public void onStartedTalking(StartedTalkingEvent event) {
                // Events about the local user, like this one, carry no participant, so they are
                // forwarded without clearing any role.
                if (roomCallEventListener != null) {
                    roomCallEventListener.onStartedTalking(event);
                }
            }

            @Override
            public void onStoppedTalking(StoppedTalkingEvent event) {
                if (roomCallEventListener != null) {
                    roomCallEventListener.onStoppedTalking(event);
                }
            }

            @Override
            public void onParticipantStartedTalking(ParticipantStartedTalkingEvent event) {
                if (roomCallEventListener != null) {
                    event.getParticipant().setRole(null);
                    roomCallEventListener.onParticipantStartedTalking(event);
                }
            }

            @Override
            public void onParticipantStoppedTalking(ParticipantStoppedTalkingEvent event) {
                if (roomCallEventListener != null) {
                    event.getParticipant().setRole(null);
                    roomCallEventListener.onParticipantStoppedTalking(event);
                }
            }

            @Override
            public void onReconnecting(ReconnectingEvent event) {
                if (roomCallEventListener != null) {
                    roomCallEventListener.onReconnecting(event);
                }
            }

            @Override
            public void onReconnected(ReconnectedEvent event) {
                if (roomCallEventListener != null) {
                    roomCallEventListener.onReconnected(event);
                }
            }

            @Override
            public void onParticipantDisconnected(ParticipantDisconnectedEvent event) {
                if (roomCallEventListener != null) {
                    event.getParticipant().setRole(null);
                    roomCallEventListener.onParticipantDisconnected(event);
                }
            }

            @Override
            public void onParticipantReconnected(ParticipantReconnectedEvent event) {
                if (roomCallEventListener != null) {
                    event.getParticipant().setRole(null);
                    roomCallEventListener.onParticipantReconnected(event);
                }
            }

            @Override
            public void onConferenceRecordingStarted(ConferenceRecordingStartedEvent event) {
                if (roomCallEventListener != null) {
                    // Only the recording type is carried over from the conference event into the
                    // room event.
                    roomCallEventListener.onRoomRecordingStarted(new RoomRecordingStartedEvent(
                            event.getRecordingType()
                    ));
                }
            }

            @Override
            public void onTalkingWhileMuted(TalkingWhileMutedEvent event) {
                if (roomCallEventListener != null) {
                    roomCallEventListener.onTalkingWhileMuted(event);
                }
            }
        };
    }

    private ApplicationCallOptions mapOptions(RoomCallOptions roomCallOptions, String roomName) throws IllegalStatusException {
        // Validation is skipped for empty custom data; otherwise ValidationUtil may reject the
        // map, and the exception stops construction.
        if (!roomCallOptions.getCustomData().isEmpty()) {
            ValidationUtil.validateCustomData(roomCallOptions.getCustomData());
        }
        // Copies the user-facing settings one by one into ApplicationCallOptions and wraps them
        // together with internal custom data kept apart from the caller's map. A RoomCallOptions
        // setting not listed here, such as recording options, reaches the call only through that
        // internal data.
        return new InternalApplicationCallOptions(ApplicationCallOptions.builder()
                .audio(roomCallOptions.isAudio())
                .audioOptions(roomCallOptions.getAudioOptions())
                .video(roomCallOptions.isVideo())
                .videoOptions(roomCallOptions.getVideoOptions())
                .customData(roomCallOptions.getCustomData())
                .dataChannel(roomCallOptions.isDataChannel())
                .autoReconnect(roomCallOptions.isAutoReconnect())
                .build(),
                getInternalCustomData(roomCallOptions, roomName)
        );
    }

    /**
     * Builds the entries that mark the call as a room flow. For room "standup" with no recording
     * options, the result is {type=ROOM, roomName=standup}.
     */
    private Map<String, String> getInternalCustomData(RoomCallOptions roomCallOptions, String roomName) {
        Map<String, String> internalCustomData = new HashMap<>();
        internalCustomData.put("type", FlowType.ROOM.name());
        internalCustomData.put("roomName", roomName);

        // The recordingOptions key is added only when CallOptionsUtil returns a non-null string,
        // so a room without recording options sends just the two fixed keys.
        String recordingOptions = CallOptionsUtil.getRecordingOptions(roomCallOptions.getRecordingOptions());
        if (recordingOptions != null) {
            internalCustomData.put("recordingOptions", recordingOptions);
        }

        return internalCustomData;
    }

    /**
     * Fires at most once per latched pair: both halves must be present, and clearing them
     * afterwards means that a repeat of only one callback cannot trigger another room-joined
     * event.
     */
    private void emitRoomJoinedEvent(ConferenceJoinedEvent event) {
        if (joinedEvent != null && establishedEvent != null) {
            // joinTime is set whether or not a listener exists, so duration() works without one; a
            // later complete pair overwrites it.
            joinTime = new Date();
            if (roomCallEventListener != null) {
                // Id, name, participants and recording type come from the conference-joined event.
                // When called from onEstablished the argument is the latched joinedEvent, so the
                // data is the same whichever callback completed the pair.
                roomCallEventListener.onRoomJoined(new RoomJoinedEvent(event.getId(),
                        event.getName(),
                        event.getParticipants(),
                        event.getRecordingType()));
            }
            // Clearing both latches resets the join handshake for any later pair of callbacks.
            establishedEvent = null;
            joinedEvent = null;
        }
    }

    /**
     * Requires joinTime to be non-null, which duration() checks before calling.
     */
    private int getDurationInSeconds(Date leaveTime) {
        // The millisecond difference is converted to whole seconds, truncating any fractional
        // part, and then narrowed to int.
        return (int) TimeUnit.MILLISECONDS.toSeconds(leaveTime.getTime() - joinTime.getTime());
    }
}
