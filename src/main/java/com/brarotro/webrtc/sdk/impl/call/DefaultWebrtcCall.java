/*
 * Adapts a lower-level application call to a one-to-one WebRTC call by passing local media actions
 * to the inherited applicationCall and turning its participant-level events into remote-side
 * events for the application's listener. The anonymous ApplicationCallEventListener built in
 * getApplicationCallEventListener filters participant events down to the counterpart endpoint. It
 * also keeps the counterpart's camera and screen-share tracks in remoteVideo, and it records
 * whether the counterpart joined muted so that onRemoteMuted can follow onEstablished. Queries for
 * remote tracks read remoteVideo, while queries for local tracks go to applicationCall.
 * Network-quality changes follow a similar path through a second adapter, which is installed on
 * applicationCall each time the remote network-quality listener is set.
 */
package com.brarotro.webrtc.sdk.impl.call;

import android.os.Build;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.brarotro.webrtc.sdk.api.call.DataChannel;
import com.brarotro.webrtc.sdk.api.call.WebrtcCall;
import com.brarotro.webrtc.sdk.api.event.call.CallEarlyMediaEvent;
import com.brarotro.webrtc.sdk.api.event.call.CallEstablishedEvent;
import com.brarotro.webrtc.sdk.api.event.call.CallHangupEvent;
import com.brarotro.webrtc.sdk.api.event.call.CallRecordingStartedEvent;
import com.brarotro.webrtc.sdk.api.event.call.CallRingingEvent;
import com.brarotro.webrtc.sdk.api.event.call.CameraVideoAddedEvent;
import com.brarotro.webrtc.sdk.api.event.call.CameraVideoRemovedEvent;
import com.brarotro.webrtc.sdk.api.event.call.CameraVideoUpdatedEvent;
import com.brarotro.webrtc.sdk.api.event.call.DialogJoinedEvent;
import com.brarotro.webrtc.sdk.api.event.call.DialogRecordingStartedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ErrorEvent;
import com.brarotro.webrtc.sdk.api.event.call.ParticipantCameraVideoAddedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ParticipantCameraVideoRemovedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ParticipantDisconnectedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ParticipantJoinedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ParticipantJoiningEvent;
import com.brarotro.webrtc.sdk.api.event.call.ParticipantMutedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ParticipantReconnectedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ParticipantScreenShareAddedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ParticipantScreenShareRemovedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ParticipantUnmutedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ReconnectedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ReconnectingEvent;
import com.brarotro.webrtc.sdk.api.event.call.RemoteDisconnectedEvent;
import com.brarotro.webrtc.sdk.api.event.call.RemoteReconnectedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ScreenShareAddedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ScreenShareRemovedEvent;
import com.brarotro.webrtc.sdk.api.event.call.TalkingWhileMutedEvent;
import com.brarotro.webrtc.sdk.api.event.listener.ApplicationCallEventListener;
import com.brarotro.webrtc.sdk.api.event.listener.ParticipantNetworkQualityEventListener;
import com.brarotro.webrtc.sdk.api.event.listener.RemoteNetworkQualityEventListener;
import com.brarotro.webrtc.sdk.api.event.listener.WebrtcCallEventListener;
import com.brarotro.webrtc.sdk.api.event.network.ParticipantNetworkQualityChangedEvent;
import com.brarotro.webrtc.sdk.api.event.network.RemoteNetworkQualityChangedEvent;
import com.brarotro.webrtc.sdk.api.exception.ActionFailedException;
import com.brarotro.webrtc.sdk.api.model.RemoteVideo;
import com.brarotro.webrtc.sdk.api.model.endpoint.Endpoint;
import com.brarotro.webrtc.sdk.api.model.participant.Participant;
import com.brarotro.webrtc.sdk.api.model.video.RTCVideoTrack;
import com.brarotro.webrtc.sdk.api.model.video.ScreenCapturer;
import com.brarotro.webrtc.sdk.api.options.VideoOptions;
import com.brarotro.webrtc.sdk.api.options.WebrtcCallOptions;
import com.brarotro.webrtc.sdk.impl.event.listener.DefaultApplicationCallEventListener;
import com.brarotro.webrtc.sdk.impl.event.listener.DefaultParticipantNetworkQualityEventListener;
import com.brarotro.webrtc.sdk.videofilter.VideoFilter;

/**
 * Wrapper for the application call in the context of WebRTC call which maintains call reference and propagates latest
 * {@link WebrtcCallEventListener} from application.
 */
public class DefaultWebrtcCall extends DefaultCall implements WebrtcCall {

    /**
     * Options given at construction and returned as they are by options(); the two-argument
     * constructor fills them with a default-built instance, so they are not null on that path.
     */
    protected WebrtcCallOptions callOptions;
    /**
     * Latched from the counterpart's audio mute state on dialog join or participant join; read
     * only in onEstablished to decide whether onRemoteMuted follows the established event. Nothing
     * here resets it, so the last value written before establishment wins.
     */
    private boolean emitMutedEvent = false;
    /**
     * May be null, from the two-argument constructor or setEventListener(null); every forwarding
     * callback checks for null first, so events that arrive while no listener is set are dropped
     * rather than queued.
     */
    protected WebrtcCallEventListener webrtcCallEventListener;
    /**
     * Read at event time by the adapter from getParticipantNetworkQualityEventListener, so a null
     * value silently drops network-quality changes.
     */
    private RemoteNetworkQualityEventListener remoteNetworkQualityEventListener;
    /**
     * Starts with no camera and no screen-share track, so hasRemoteCameraVideo and
     * hasRemoteScreenShare return false until the counterpart's video-added events arrive. Only
     * the application-call listener below writes to it.
     */
    protected RemoteVideo remoteVideo = new RemoteVideo(null, null);

    /**
     * Stores the listener and options as given; the source and destination endpoints go to
     * DefaultCall, whose counterpart() is later used to filter participant events.
     */
    public DefaultWebrtcCall(WebrtcCallEventListener webrtcCallEventListener, WebrtcCallOptions callOptions, Endpoint source, Endpoint destination) {
        super(source, destination);
        this.webrtcCallEventListener = webrtcCallEventListener;
        this.callOptions = callOptions;
    }

    /**
     * Builds a call with no event listener and default options; the caller is expected to attach a
     * listener later through setEventListener.
     */
    public DefaultWebrtcCall(Endpoint source, Endpoint destination) {
        this(null, WebrtcCallOptions.builder().build(), source, destination);
    }

    @Override
    public WebrtcCallOptions options() {
        return callOptions;
    }

    @Override
    public void setEventListener(WebrtcCallEventListener webrtcCallEventListener) {
        this.webrtcCallEventListener = webrtcCallEventListener;
    }

    @Override
    public WebrtcCallEventListener getEventListener() {
        return webrtcCallEventListener;
    }

    /**
     * Local media controls such as camera, screen share, orientation, incoming-video pause and the
     * data channel all delegate directly to applicationCall, and any ActionFailedException from it
     * propagates unchanged.
     */
    @Override
    public void cameraVideo(boolean cameraVideo) throws ActionFailedException {
        applicationCall.cameraVideo(cameraVideo);
    }

    @Override
    public void startScreenShare(ScreenCapturer screenCapturer) throws ActionFailedException {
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
    public boolean hasCameraVideo() {
        return applicationCall.hasCameraVideo();
    }

    @Override
    public boolean hasScreenShare() {
        return applicationCall.hasScreenShare();
    }

    /**
     * Reflects only what the counterpart-filtered video events have recorded, not a query to
     * applicationCall. For example, after a camera-added event for the counterpart this returns
     * true, and after the matching removed event it returns false.
     */
    @Override
    public boolean hasRemoteCameraVideo() {
        return remoteVideo.getCamera() != null;
    }

    @Override
    public boolean hasRemoteScreenShare() {
        return remoteVideo.getScreenShare() != null;
    }

    @Override
    public RTCVideoTrack localCameraTrack() {
        return applicationCall.localCameraTrack();
    }

    @Override
    public RTCVideoTrack localScreenShareTrack() {
        return applicationCall.localScreenShareTrack();
    }

    /**
     * Returns null when the counterpart has no camera track, which includes the time before any
     * video event and after a camera-removed event.
     */
    @Override
    public RTCVideoTrack remoteCameraTrack() {
        return remoteVideo.getCamera();
    }

    @Override
    public RTCVideoTrack remoteScreenShareTrack() {
        return remoteVideo.getScreenShare();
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
    public void setRemoteNetworkQualityEventListener(RemoteNetworkQualityEventListener networkQualityEventListener) {
        // The field is assigned before the adapter is installed, and the adapter reads the field
        // on each event, so the new listener is used from the next quality change onward.
        this.remoteNetworkQualityEventListener = networkQualityEventListener;
        // A fresh adapter is created and handed to applicationCall on every call of this setter,
        // even when the listener argument is null; in that case the adapter just ignores events.
        applicationCall.setParticipantNetworkQualityEventListener(getParticipantNetworkQualityEventListener());
    }

    @Override
    public RemoteNetworkQualityEventListener getRemoteNetworkQualityEventListener() {
        return remoteNetworkQualityEventListener;
    }

    @Nullable
    @Override
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public VideoFilter getVideoFilter() {
        return applicationCall.getVideoFilter();
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public void setVideoFilter(VideoFilter videoFilter) {
        applicationCall.setVideoFilter(videoFilter);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public void clearVideoFilter() {
        // Clears the filter by passing null through setVideoFilter, so it carries the same API
        // level requirement and goes through the same applicationCall path.
        setVideoFilter(null);
    }

    /**
     * Returns a new adapter on each call, so the caller decides which applicationCall it is
     * attached to. The adapter reads webrtcCallEventListener at dispatch time, not at creation, so
     * a later setEventListener also redirects events from an adapter that is already installed.
     */
    protected ApplicationCallEventListener getApplicationCallEventListener() {
        return new DefaultApplicationCallEventListener() {

            /**
             * {@inheritDoc}
             * Emit muted event if original participant is muted
             */
            @Override
            public void onDialogJoined(DialogJoinedEvent dialogJoinedEvent) {
                // Unlike the participant callbacks below, this one takes the remote side's mute
                // state without any identifier check.
                emitMutedEvent = dialogJoinedEvent.getRemote().getMedia().getAudio().getMuted();
            }

            /**
             * {@inheritDoc}
             * Emit muted event if original participant is muted
             */
            @Override
            public void onParticipantJoining(ParticipantJoiningEvent participantJoiningEvent) {
                Participant participant = participantJoiningEvent.getParticipant();
                // Events are matched to the counterpart by comparing endpoint identifiers with
                // equals; participants other than the counterpart leave the flag as it was.
                if (participant.getEndpoint().identifier().equals(counterpart().identifier())) {
                    emitMutedEvent = participant.getMedia().getAudio().getMuted();
                }
            }

            /**
             * {@inheritDoc}
             * Emit muted event if original participant is muted
             */
            @Override
            public void onParticipantJoined(ParticipantJoinedEvent participantJoinedEvent) {
                Participant participant = participantJoinedEvent.getParticipant();
                if (participant.getEndpoint().identifier().equals(counterpart().identifier())) {
                    emitMutedEvent = participant.getMedia().getAudio().getMuted();
                }
            }

            @Override
            public void onRinging(CallRingingEvent callRingingEvent) {
                // Custom data is refreshed before the application is notified, so a ringing
                // handler that reads the call sees the updated values; this runs even when no
                // listener is set.
                updateCustomData();
                if (webrtcCallEventListener != null) {
                    webrtcCallEventListener.onRinging(callRingingEvent);
                }
            }

            @Override
            public void onEarlyMedia(CallEarlyMediaEvent callEarlyMediaEvent) {
                if (webrtcCallEventListener != null) {
                    webrtcCallEventListener.onEarlyMedia(callEarlyMediaEvent);
                }
            }

            @Override
            public void onEstablished(CallEstablishedEvent callEstablishedEvent) {
                // The established event is forwarded first, so the application sees the call as
                // established before any mute notice. For example, if onDialogJoined saw the
                // remote audio muted, the listener gets onEstablished and then onRemoteMuted.
                if (webrtcCallEventListener != null) {
                    webrtcCallEventListener.onEstablished(callEstablishedEvent);
                }

                if (emitMutedEvent && webrtcCallEventListener != null) {
                    webrtcCallEventListener.onRemoteMuted();
                }
            }

            @Override
            public void onHangup(CallHangupEvent callHangupEvent) {
                if (webrtcCallEventListener != null) {
                    webrtcCallEventListener.onHangup(callHangupEvent);
                }
            }

            @Override
            public void onError(ErrorEvent errorEvent) {
                if (webrtcCallEventListener != null) {
                    webrtcCallEventListener.onError(errorEvent);
                }
            }

            @Override
            public void onCameraVideoAdded(CameraVideoAddedEvent cameraVideoAddedEvent) {
                if (webrtcCallEventListener != null) {
                    webrtcCallEventListener.onCameraVideoAdded(cameraVideoAddedEvent);
                }
            }

            @Override
            public void onCameraVideoUpdated(CameraVideoUpdatedEvent cameraVideoUpdatedEvent) {
                if (webrtcCallEventListener != null) {
                    webrtcCallEventListener.onCameraVideoUpdated(cameraVideoUpdatedEvent);
                }
            }

            @Override
            public void onCameraVideoRemoved(CameraVideoRemovedEvent cameraVideoRemovedEvent) {
                if (webrtcCallEventListener != null) {
                    webrtcCallEventListener.onCameraVideoRemoved(cameraVideoRemovedEvent);
                }
            }

            @Override
            public void onScreenShareAdded(ScreenShareAddedEvent screenShareAddedEvent) {
                if (webrtcCallEventListener != null) {
                    webrtcCallEventListener.onScreenShareAdded(screenShareAddedEvent);
                }
            }

            @Override
            public void onScreenShareRemoved(ScreenShareRemovedEvent screenShareRemovedEvent) {
                if (webrtcCallEventListener != null) {
                    webrtcCallEventListener.onScreenShareRemoved(screenShareRemovedEvent);
                }
            }

            @Override
            public void onParticipantCameraVideoAdded(ParticipantCameraVideoAddedEvent participantCameraVideoAddedEvent) {
                // Only the counterpart's camera is tracked; a camera added by any other
                // participant neither changes remoteVideo nor reaches the listener.
                if (participantCameraVideoAddedEvent.getParticipant().getEndpoint().identifier().equals(counterpart().identifier())) {
                    // The stored track is updated whether or not a listener is present, so
                    // remoteCameraTrack stays accurate even while events are being dropped.
                    remoteVideo.setCamera(participantCameraVideoAddedEvent.getTrack());
                    if (webrtcCallEventListener != null) {
                        // The participant event is converted into a plain CameraVideoAddedEvent
                        // that carries the same track and is delivered as a remote-camera event.
                        webrtcCallEventListener.onRemoteCameraVideoAdded(new CameraVideoAddedEvent(participantCameraVideoAddedEvent.getTrack()));
                    }
                }
            }

            @Override
            public void onParticipantCameraVideoRemoved(ParticipantCameraVideoRemovedEvent participantCameraVideoRemovedEvent) {
                if (participantCameraVideoRemovedEvent.getParticipant().getEndpoint().identifier().equals(counterpart().identifier())) {
                    // Clearing the track makes hasRemoteCameraVideo return false and
                    // remoteCameraTrack return null from this point onward.
                    remoteVideo.setCamera(null);
                    if (webrtcCallEventListener != null) {
                        webrtcCallEventListener.onRemoteCameraVideoRemoved();
                    }
                }
            }

            @Override
            public void onParticipantScreenShareAdded(ParticipantScreenShareAddedEvent participantScreenShareAddedEvent) {
                if (participantScreenShareAddedEvent.getParticipant().getEndpoint().identifier().equals(counterpart().identifier())) {
                    // Screen share follows the same pattern as camera video: only the
                    // counterpart's track is kept, and it is stored before the listener is
                    // notified.
                    remoteVideo.setScreenShare(participantScreenShareAddedEvent.getTrack());
                    if (webrtcCallEventListener != null) {
                        webrtcCallEventListener.onRemoteScreenShareAdded(new ScreenShareAddedEvent(participantScreenShareAddedEvent.getTrack()));
                    }
                }
            }

            @Override
            public void onParticipantScreenShareRemoved(ParticipantScreenShareRemovedEvent participantScreenShareRemovedEvent) {
                if (participantScreenShareRemovedEvent.getParticipant().getEndpoint().identifier().equals(counterpart().identifier())) {
                    remoteVideo.setScreenShare(null);
                    if (webrtcCallEventListener != null) {
                        webrtcCallEventListener.onRemoteScreenShareRemoved();
                    }
                }
            }

            @Override
            public void onParticipantMuted(ParticipantMutedEvent participantMutedEvent) {
                // Mute and unmute changes are reported only for the counterpart and carry no event
                // object; a mute by another participant is not forwarded.
                if (participantMutedEvent.getParticipant().getEndpoint().identifier().equals(counterpart().identifier())) {
                    if (webrtcCallEventListener != null) {
                        webrtcCallEventListener.onRemoteMuted();
                    }
                }
            }

            @Override
            public void onParticipantUnmuted(ParticipantUnmutedEvent participantUnmutedEvent) {
                if (participantUnmutedEvent.getParticipant().getEndpoint().identifier().equals(counterpart().identifier())) {
                    if (webrtcCallEventListener != null) {
                        webrtcCallEventListener.onRemoteUnmuted();
                    }
                }
            }

            @Override
            public void onDialogRecordingStarted(DialogRecordingStartedEvent dialogRecordingStartedEvent) {
                if (webrtcCallEventListener != null) {
                    // The dialog recording event is converted into a call recording event, and
                    // only its recording type is carried over.
                    webrtcCallEventListener.onCallRecordingStarted(new CallRecordingStartedEvent(dialogRecordingStartedEvent.getRecordingType()));
                }
            }

            @Override
            public void onReconnecting(ReconnectingEvent reconnectingEvent) {
                if (webrtcCallEventListener != null) {
                    // A new ReconnectingEvent is sent instead of the received one, so any data in
                    // the incoming event does not reach the application; onReconnected below does
                    // the same.
                    webrtcCallEventListener.onReconnecting(new ReconnectingEvent());
                }
            }

            @Override
            public void onReconnected(ReconnectedEvent reconnected) {
                if (webrtcCallEventListener != null) {
                    webrtcCallEventListener.onReconnected(new ReconnectedEvent());
                }
            }

            @Override
            public void onParticipantDisconnected(ParticipantDisconnectedEvent participantDisconnectedEvent) {
                // Unlike the media and mute callbacks, this one and onParticipantReconnected do
                // not compare the participant with the counterpart, so a disconnect of any
                // participant is reported as a remote disconnect.
                if (webrtcCallEventListener != null) {
                    webrtcCallEventListener.onRemoteDisconnected(new RemoteDisconnectedEvent());
                }
            }

            @Override
            public void onParticipantReconnected(ParticipantReconnectedEvent participantReconnectedEvent) {
                if (webrtcCallEventListener != null) {
                    webrtcCallEventListener.onRemoteReconnected(new RemoteReconnectedEvent());
                }
            }

            @Override
            public void onTalkingWhileMuted(TalkingWhileMutedEvent talkingWhileMutedEvent) {
                if (webrtcCallEventListener != null) {
                    webrtcCallEventListener.onTalkingWhileMuted(talkingWhileMutedEvent);
                }
            }
        };
    }


    /**
     * Builds the adapter that turns participant network-quality changes into remote
     * network-quality changes; it is created by setRemoteNetworkQualityEventListener.
     */
    private ParticipantNetworkQualityEventListener getParticipantNetworkQualityEventListener() {
        return new DefaultParticipantNetworkQualityEventListener() {

            @Override
            public void onParticipantNetworkQualityChanged(ParticipantNetworkQualityChangedEvent event) {
                // Only the network quality value is carried into the new event, and no participant
                // filtering is applied before it is forwarded.
                if (remoteNetworkQualityEventListener != null) {
                    remoteNetworkQualityEventListener.onRemoteNetworkQualityChanged(new RemoteNetworkQualityChangedEvent(event.getNetworkQuality()));
                }
            }

        };
    }
}
