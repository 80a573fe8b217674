/*
 * Runs the local side of a WebRTC conference over three peer connections: one for audio, one that
 * publishes the local camera and screen share, and one that receives remote videos. Control is
 * event driven. The constructor registers on the EventBus, and the @Subscribe handlers take the
 * conference from the join request through the local offer, the server's answer and the ICE
 * connection, passing local SDP and ICE candidates to the Gateway. Public methods toggle mute,
 * camera and screen share by swapping tracks on send-only transceivers and renegotiating the
 * publisher connection. Users, remote streams and remote videos live in maps shared by the
 * handlers and the observer callbacks, and a left event tears everything down and unregisters from
 * the bus.
 */
package com.brarotro.webrtc.sdk.impl.call;

import android.content.Context;
import android.media.projection.MediaProjection;

import com.brarotro.webrtc.sdk.api.ErrorCode;
import com.brarotro.webrtc.sdk.api.call.options.RecordingOptions;
import com.brarotro.webrtc.sdk.api.call.options.VideoOptions;
import com.brarotro.webrtc.sdk.api.call.stats.CallStats;
import com.brarotro.webrtc.sdk.api.conference.Conference;
import com.brarotro.webrtc.sdk.api.conference.ConferenceRequest;
import com.brarotro.webrtc.sdk.api.conference.ConferenceStatus;
import com.brarotro.webrtc.sdk.api.conference.ConferenceUser;
import com.brarotro.webrtc.sdk.api.conference.RemoteVideo;
import com.brarotro.webrtc.sdk.api.conference.options.ConferenceOptions;
import com.brarotro.webrtc.sdk.api.event.ConferenceEventListener;
import com.brarotro.webrtc.sdk.api.event.conference.ErrorEvent;
import com.brarotro.webrtc.sdk.api.event.conference.JoinedEvent;
import com.brarotro.webrtc.sdk.api.event.conference.LeftEvent;
import com.brarotro.webrtc.sdk.api.event.conference.UserCameraVideoAddedEvent;
import com.brarotro.webrtc.sdk.api.event.conference.UserCameraVideoRemovedEvent;
import com.brarotro.webrtc.sdk.api.event.conference.UserJoinedEvent;
import com.brarotro.webrtc.sdk.api.event.conference.UserLeftEvent;
import com.brarotro.webrtc.sdk.api.event.conference.UserMutedEvent;
import com.brarotro.webrtc.sdk.api.event.conference.UserScreenShareAddedEvent;
import com.brarotro.webrtc.sdk.api.event.conference.UserScreenShareRemovedEvent;
import com.brarotro.webrtc.sdk.api.event.conference.UserUnmutedEvent;
import com.brarotro.webrtc.sdk.api.video.RTCVideoTrack;
import com.brarotro.webrtc.sdk.api.video.ScreenCapturer;
import com.brarotro.webrtc.sdk.impl.call.audio.RTCAudioHandler;
import com.brarotro.webrtc.sdk.impl.call.flow.CallFlowManager;
import com.brarotro.webrtc.sdk.impl.call.observer.ConferencingPeerConnectionObserver;
import com.brarotro.webrtc.sdk.impl.call.observer.CreateSdpObserver;
import com.brarotro.webrtc.sdk.impl.call.observer.DefaultSdpObserver;
import com.brarotro.webrtc.sdk.impl.call.observer.PublishVideoConferenceSdpObserver;
import com.brarotro.webrtc.sdk.impl.call.observer.SubscribeVideoSdpObserver;
import com.brarotro.webrtc.sdk.impl.call.observer.UnpublishVideoConferenceSdpObserver;
import com.brarotro.webrtc.sdk.impl.call.stats.log.LogService;
import com.brarotro.webrtc.sdk.impl.call.stats.log.PeerConnectionMediaMonitor;
import com.brarotro.webrtc.sdk.impl.call.stats.log.model.LogEvent;
import com.brarotro.webrtc.sdk.impl.call.util.RTCFactory;
import com.brarotro.webrtc.sdk.impl.event.EventFactory;
import com.brarotro.webrtc.sdk.impl.event.RTCDisconnectedEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCIceCandidateEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCIceConnectedEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCIceFailedEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCLocalDescriptionEvent;
import com.brarotro.webrtc.sdk.impl.event.conference.RTCJoinConferenceEvent;
import com.brarotro.webrtc.sdk.impl.event.conference.RTCJoinVideoConferenceErrorEvent;
import com.brarotro.webrtc.sdk.impl.event.conference.RTCJoinedConferenceEvent;
import com.brarotro.webrtc.sdk.impl.event.conference.RTCJoinedVideoConferenceEvent;
import com.brarotro.webrtc.sdk.impl.event.conference.RTCLeftConferenceEvent;
import com.brarotro.webrtc.sdk.impl.event.conference.RTCPublishVideoConferenceErrorEvent;
import com.brarotro.webrtc.sdk.impl.event.conference.RTCPublishedVideoConferenceEvent;
import com.brarotro.webrtc.sdk.impl.event.conference.RTCSubscribeVideoConferenceErrorEvent;
import com.brarotro.webrtc.sdk.impl.event.conference.RTCSubscribedVideoConferenceEvent;
import com.brarotro.webrtc.sdk.impl.event.conference.RTCUnpublishedVideoConferenceEvent;
import com.brarotro.webrtc.sdk.impl.event.conference.RTCUpdatedVideoConferenceEvent;
import com.brarotro.webrtc.sdk.impl.event.conference.RTCUserJoinedEvent;
import com.brarotro.webrtc.sdk.impl.event.conference.RTCUserLeftEvent;
import com.brarotro.webrtc.sdk.impl.event.conference.RTCUserMutedEvent;
import com.brarotro.webrtc.sdk.impl.event.conference.RTCUserUnmutedEvent;
import com.brarotro.webrtc.sdk.impl.gateway.Gateway;
import com.brarotro.webrtc.sdk.impl.gateway.socket.RequestFactory;
import com.brarotro.webrtc.sdk.impl.util.MapUtility;
import com.brarotro.webrtc.sdk.impl.util.Runner;
import com.brarotro.webrtc.sdk.logging.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpTransceiver;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class DefaultConference implements Conference {

    private static final Logger LOGGER = Logger.getLogger(DefaultConference.class.getName());
    private static final String VIDEO_CAPTURE_THREAD = "VideoCaptureThread";
    private static final String SCREENSHARE_CAPTURE_THREAD = "ScreenShareCaptureThread";
    /**
     * The result code a ScreenCapturer must report before screen sharing starts; any other value
     * makes startScreenShare return without doing anything.
     */
    private static final int CAPTURE_PERMISSION_GRANTED = -1;

    protected final EventBus eventBus;
    private final RTCAudioHandler rtcAudioHandler;
    private final PeerConnectionFactory peerConnectionFactory;
    /**
     * Conference members keyed by identity. The joined event fills it, user joined and left events
     * update it, and it resolves the user of each remote stream.
     */
    private final Map<String, ConferenceUser> users;
    /**
     * The local participant. It is added to users on join, and mute() updates its muted flag.
     */
    private final ConferenceUser currentUser;
    private final CallFlowManager callFlowManager;
    private final LogService logService;
    private final Context context;
    private final ConferenceOptions conferenceOptions;
    private final String conferenceId;
    protected Gateway gateway;
    /**
     * Carries the local audio track. Only this connection's ICE connection decides when the
     * conference counts as joined.
     */
    protected PeerConnection audioPeerConnection;
    /**
     * Sends the camera and the screen share. The first enable creates it lazily, and
     * videoPublisherCleanup sets it back to null, so the next enable builds a fresh one.
     */
    protected PeerConnection videoPublisherPeerConnection;
    /**
     * Receives remote videos. It is created when the subscribed event arrives and disposed by
     * videoSubscriberCleanup.
     */
    protected PeerConnection videoSubscriberPeerConnection;
    protected PeerConnectionMediaMonitor peerConnectionMediaMonitor;
    protected ConferenceEventListener conferenceEventListener;
    protected AudioTrack localAudioTrack;
    protected VideoSource localCameraSource;
    protected VideoCapturer localCameraCapturer;
    protected VideoSource localScreenShareSource;
    protected ScreenCapturerAndroid localScreenShareCapturer;
    protected SurfaceTextureHelper cameraTextureHelper;
    protected SurfaceTextureHelper screenShareTextureHelper;
    /**
     * Set by createCameraCapturer and by cameraOrientation(). It is null until the camera has been
     * started.
     */
    protected VideoOptions.CameraOrientation localCameraOrientation;
    /**
     * Kept after the camera is turned off (direction INACTIVE, no track), so turning the camera on
     * again reuses it. Once joined, hasCameraVideo checks whether this sender holds a track.
     */
    protected RtpTransceiver cameraVideoRtpTransceiver;
    protected RtpTransceiver screenShareRtpTransceiver;
    /**
     * Streams described by the server, keyed by transceiver mid. The subscriber track callback
     * looks up each incoming track here to learn its user and video type.
     */
    protected Map<String, RemoteStream> remoteStreams;
    /**
     * Remote camera and screen share tracks per user, keyed by identity. An entry is dropped once
     * both of its tracks are gone.
     */
    protected Map<String, RemoteVideo> remoteVideos;
    protected String callId;
    protected CallDuration conferenceDuration;
    /**
     * Moves from INITIALIZING to JOINING (local offer sent), then JOINED (audio ICE connected),
     * LEAVING and LEFT.
     */
    private ConferenceStatus conferenceStatus;
    private RecordingOptions recordingOptions;

    public DefaultConference(Gateway gateway, EventBus eventBus, ConferenceRequest conferenceRequest, ConferenceOptions conferenceOptions, ConferenceUser currentUser) {
        // Uses a random UUID as call id and default-built recording options.
        this(gateway, eventBus, conferenceRequest, UUID.randomUUID().toString(), conferenceOptions, currentUser, RecordingOptions.builder().build());
    }

    public DefaultConference(Gateway gateway, EventBus eventBus, ConferenceRequest conferenceRequest, String callId, ConferenceOptions conferenceOptions, ConferenceUser currentUser, RecordingOptions recordingOptions) {
        this.gateway = gateway;
        this.eventBus = eventBus;
        this.currentUser = currentUser;
        this.recordingOptions = recordingOptions;
        this.conferenceId = conferenceRequest.getConferenceId();
        this.callId = callId;
        this.users = new HashMap<>();
        this.remoteVideos = new HashMap<>();
        this.remoteStreams = new HashMap<>();
        this.conferenceEventListener = conferenceRequest.getConferenceEventListener();
        this.conferenceStatus = ConferenceStatus.INITIALIZING;
        this.conferenceOptions = conferenceOptions;
        this.context = conferenceRequest.getContext();
        this.peerConnectionFactory = RTCFactory.peerConnectionFactory(context);
        this.rtcAudioHandler = RTCFactory.audioHandler(context);
        this.callFlowManager = RTCFactory.callFlowManager(context, rtcAudioHandler);
        this.conferenceDuration = new CallDuration();
        this.logService = new LogService(conferenceRequest.getToken(), this.gateway.getConfig());

        // The bus registration comes last, so no event reaches the handlers before every field,
        // including the factory-built connection factory and audio handler, is set.
        callFlowManager.afterInit();
        eventBus.register(this);
    }

    @Override
    public String id() {
        return conferenceId;
    }

    @Override
    public ConferenceStatus status() {
        return this.conferenceStatus;
    }

    @Override
    public ConferenceOptions options() {
        return conferenceOptions;
    }

    @Override
    public void leave() {
        // Only a JOINING or JOINED conference sends a leave request. In any other state leave()
        // does nothing, so a second call after LEAVING is ignored.
        if (Boolean.TRUE.equals(conferenceActive())) {
            conferenceStatus = ConferenceStatus.LEAVING;
            gateway.sendMessage(RequestFactory.leave(callId));
            // Posting the event instead of finalizing here sends a local leave through the same
            // handler as leaves caused by the server or by errors.
            eventBus.post(new RTCLeftConferenceEvent(ErrorCode.NO_ERROR));
        }
    }

    @Override
    public ConferenceEventListener getEventListener() {
        return conferenceEventListener;
    }

    @Override
    public void setEventListener(ConferenceEventListener conferenceEventListener) {
        this.conferenceEventListener = conferenceEventListener;
    }

    @Override
    public void mute(boolean shouldMute) {
        // Before joinConference has built the track there is nothing to toggle, but the user flag
        // and the server message are still updated.
        if (localAudioTrack != null) {
            localAudioTrack.setEnabled(!shouldMute);
        }
        currentUser.setMuted(shouldMute);
        gateway.sendMessage(RequestFactory.muteConference(callId, conferenceId, shouldMute));
    }

    @Override
    public void speakerphone(boolean enabled) {
        rtcAudioHandler.speakerphone(enabled);
    }

    @Override
    public boolean speakerphone() {
        return rtcAudioHandler.speakerphone();
    }

    @Override
    public VideoOptions.CameraOrientation cameraOrientation() {
        return localCameraOrientation;
    }

    @Override
    public void cameraOrientation(VideoOptions.CameraOrientation cameraOrientation) {
        // Asking for the orientation already in use returns without touching the capturer.
        if (cameraOrientation == localCameraOrientation) {
            return;
        }

        // Only the capturer is replaced: the source feeds the track being sent, so it is kept out
        // of stopCameraCapture's disposal and the new capturer feeds it.
        VideoSource cameraSource = localCameraSource;
        localCameraSource = null;
        stopCameraCapture();
        localCameraSource = cameraSource;
        localCameraCapturer = createVideoCapturer(cameraOrientation);
        initializeCameraCapturer();
        localCameraOrientation = cameraOrientation;
    }

    @Override
    public boolean hasCameraVideo() {
        // Before the audio connection is joined no camera track exists, so the answer is the
        // requested video option. Afterwards it is whether a track is attached to the camera
        // sender.
        if (conferenceStatus != ConferenceStatus.JOINED) {
            return isVideoOptionEnabled();
        }

        return getCameraTrack() != null;
    }

    @Override
    public void cameraVideo(boolean cameraVideo) {
        // The comparison goes through hasCameraVideo. Before joining, cameraVideo(true) with the
        // video option on does nothing, and cameraVideo(false) runs disableCameraVideo, which
        // stops at the missing publisher connection.
        if (cameraVideo == hasCameraVideo()) {
            return;
        }

        if (cameraVideo) {
            enableCameraVideo();
        } else {
            disableCameraVideo();
        }
    }

    @Override
    public boolean hasScreenShare() {
        return getScreenShareTrack() != null;
    }

    @Override
    public void startScreenShare(ScreenCapturer screenCapturer) {
        // Any result other than the granted code ends the call silently, with no listener
        // callback.
        if (screenCapturer.getScreenCaptureIntentResult() != CAPTURE_PERMISSION_GRANTED) {
            return;
        }

        // A second start while a screen share track is attached is ignored, so only one screen
        // capturer runs at a time.
        if (this.hasScreenShare()) {
            return;
        }

        enableScreenShare(screenCapturer);
    }

    @Override
    public void stopScreenShare() {
        if (!hasScreenShare()) {
            return;
        }

        disableScreenShare();
    }

    @Override
    public RTCVideoTrack localCameraTrack() {
        return EventFactory.wrap((VideoTrack) getCameraTrack());
    }

    @Override
    public RTCVideoTrack localScreenShareTrack() {
        return EventFactory.wrap((VideoTrack) getScreenShareTrack());
    }

    @Override
    public List<ConferenceUser> users() {
        // Returns a new list, so callers can't change the map. The ConferenceUser objects in it
        // are the same ones the handlers update.
        return new ArrayList<>(users.values());
    }

    @Override
    public Map<String, RemoteVideo> remoteVideos() {
        // A shallow copy: the map is new, but its RemoteVideo entries are the objects that the add
        // and remove helpers keep changing.
        return new HashMap<>(remoteVideos);
    }

    @Override
    public Date startTime() {
        return conferenceDuration.getStartTime();
    }

    @Override
    public Date joinTime() {
        return conferenceDuration.getJoinTime();
    }

    @Override
    public Date endTime() {
        return conferenceDuration.getEndTime();
    }

    @Override
    public void invite(String identity) {
        // Sends the recording options held right now. onRTCJoinedConferenceEvent replaces them
        // with the server's values.
        gateway.sendMessage(RequestFactory.conferenceInvite(identity, conferenceId, recordingOptions));
    }

    @Override
    public RecordingOptions recordingOptions() {
        return recordingOptions;
    }

    @Override
    public boolean muted() {
        // Reads the track's enabled flag, so it returns false before the audio track exists, even
        // after mute(true).
        return localAudioTrack != null && !localAudioTrack.enabled();
    }

    @Subscribe
    public void onLocalDescriptionEvent(RTCLocalDescriptionEvent event) {
        LOGGER.info(String.format("[CONFERENCE] Received local description %s", event));
        // The local audio offer is ready, so the status moves to JOINING and the SDP goes to the
        // server in the join request. The last argument is true when the audio option is off,
        // which matches the disabled track set in joinConference.
        conferenceStatus = ConferenceStatus.JOINING;
        gateway.sendMessage(RequestFactory.join(callId, conferenceId, event.getSessionDescription().description, !conferenceOptions.isAudio()));
    }

    @Subscribe
    public void onRTCIceCandidateEvent(RTCIceCandidateEvent event) {
        LOGGER.info(String.format("[CONFERENCE] Received %s", event));

        // A null candidate marks the end of gathering and becomes a last-candidate message. Action
        // and type tell the server which connection it belongs to: audio, video publisher or video
        // subscriber.
        if (null == event.getCandidate()) {
            gateway.sendMessage(RequestFactory.lastIceCandidateConference(callId, event.getAction(), event.getType()));
        } else {
            gateway.sendMessage(RequestFactory.iceCandidateConference(callId, event.getCandidate(), event.getAction(), event.getType()));
        }
    }

    @Subscribe
    public void onRTCJoinConferenceEvent(RTCJoinConferenceEvent event) {
        LOGGER.info(String.format("[CONFERENCE] Received %s", event));
        // Starts only the audio side; video begins after the server reports the video conference
        // as joined.
        joinConference();
    }

    @Subscribe
    public void onRTCJoinedConferenceEvent(RTCJoinedConferenceEvent event) {
        LOGGER.info(String.format("[CONFERENCE] Received %s", event));
        // The server's list goes in first and the current user last, so the local ConferenceUser
        // object replaces any server entry with the same identity.
        for (ConferenceUser user : event.getUsers()) {
            users.put(user.getIdentity(), user);
        }
        this.recordingOptions = event.getRecordingOptions();
        users.put(currentUser.getIdentity(), currentUser);
        // This description is the server's answer to the audio offer sent in
        // onLocalDescriptionEvent.
        setRemoteDescription(event.getDescription());
    }

    @Subscribe
    public void onRTCLeftConferenceEvent(RTCLeftConferenceEvent event) {
        LOGGER.info(String.format("[CONFERENCE] Received %s", event));
        // The LEFT guard stops a second teardown when, for example, leave() and an ICE failure
        // both post a left event.
        if (!ConferenceStatus.LEFT.equals(conferenceStatus)) {
            // The listener hears onLeft only after cleanup has finished, including after stats
            // collection when a monitor exists.
            finalizeConference(() -> {
                if (conferenceEventListener != null) {
                    conferenceEventListener.onLeft(new LeftEvent(event.getErrorCode()));
                }
            });
        }
    }

    @Subscribe
    public void onRTCPublishVideoConferenceErrorEvent(RTCPublishVideoConferenceErrorEvent event) {
        LOGGER.warn(String.format("[CONFERENCE] Received %s", event));
        // A failed publish disposes the publisher connection and stops local capture, so a later
        // camera or screen share enable starts from a new connection.
        videoPublisherCleanup();
        if (conferenceEventListener != null) {
            conferenceEventListener.onError(new ErrorEvent(event.getErrorCode()));
        }
    }

    @Subscribe
    public void onRTCSubscribeVideoConferenceErrorEvent(RTCSubscribeVideoConferenceErrorEvent event) {
        LOGGER.warn(String.format("[CONFERENCE] Received %s", event));
        videoSubscriberCleanup();
        if (conferenceEventListener != null) {
            conferenceEventListener.onError(new ErrorEvent(event.getErrorCode()));
        }
    }

    @Subscribe
    public void onRTCDisconnectedEvent(RTCDisconnectedEvent event) {
        LOGGER.info(String.format("[CONFERENCE] Received %s", event));
        // A disconnect ends the conference here only before the join request was sent. In later
        // states this handler does nothing.
        if (ConferenceStatus.INITIALIZING.equals(conferenceStatus)) {
            eventBus.post(new RTCLeftConferenceEvent(ErrorCode.EC_CONNECTION_ERROR));
        }
    }

    @Subscribe
    public void onRTCUserJoinedEvent(RTCUserJoinedEvent event) {
        LOGGER.info(String.format("[CONFERENCE] Received %s", event));
        ConferenceUser user = event.getUser();
        users.put(user.getIdentity(), user);
        if (conferenceEventListener != null) {
            conferenceEventListener.onUserJoined(new UserJoinedEvent(user));
        }
    }

    @Subscribe
    public void onRTCUserLeftEvent(RTCUserLeftEvent event) {
        LOGGER.info(String.format("[CONFERENCE] Received %s", event));
        String identity = event.getIdentity();
        // For an unknown identity, remove returns null and the listener gets a UserLeftEvent with
        // a null user.
        ConferenceUser user = users.remove(identity);
        remoteVideos.remove(identity);
        if (conferenceEventListener != null) {
            conferenceEventListener.onUserLeft(new UserLeftEvent(user));
        }
    }

    @Subscribe
    public void onRTCUserMutedEvent(RTCUserMutedEvent event) {
        LOGGER.info(String.format("[CONFERENCE] Received %s", event));
        String identity = event.getIdentity();
        ConferenceUser user = users.get(identity);
        user.setMuted(true);
        if (conferenceEventListener != null) {
            conferenceEventListener.onUserMuted(new UserMutedEvent(user));
        }
    }

    @Subscribe
    public void onRTCUserUnmutedEvent(RTCUserUnmutedEvent event) {
        LOGGER.info(String.format("[CONFERENCE] Received %s", event));
        String identity = event.getIdentity();
        ConferenceUser user = users.get(identity);
        user.setMuted(false);
        if (conferenceEventListener != null) {
            conferenceEventListener.onUserUnmuted(new UserUnmutedEvent(user));
        }
    }

    @Subscribe
    public void onRTCIceConnectedEvent(RTCIceConnectedEvent event) {
        LOGGER.info(String.format("[CONFERENCE] Received %s", event));
        // Only the audio connection's ICE decides JOINED. Video ICE connections pass through this
        // handler without effect.
        if (!event.isVideo()) {
            callFlowManager.beforeEstablished();
            conferenceStatus = ConferenceStatus.JOINED;
            conferenceDuration.setCallJoined();
            // The media monitor watches only the audio connection. finalizeConference later stops
            // it to collect the stats.
            createPeerConnectionMonitor();
            if (conferenceEventListener != null) {
                conferenceEventListener.onJoined(new JoinedEvent(this.users()));
            }
        }
    }

    @Subscribe
    public void onRTCIceFailedEvent(RTCIceFailedEvent event) {
        // Because isVideo isn't checked, an ICE failure on any of the three connections ends the
        // whole conference with a connection error.
        eventBus.post(new RTCLeftConferenceEvent(ErrorCode.EC_CONNECTION_ERROR));
    }

    @Subscribe
    public void onRTCPublishedConferenceEvent(RTCPublishedVideoConferenceEvent event) {
        LOGGER.info(String.format("[CONFERENCE] Received %s", event));
        // Finishes the publish negotiation started by createVideoPublisherOffer.
        setVideoPublisherRemoteDescription(event.getDescription());
    }

    @Subscribe
    public void onRTCSubscribedVideoConferenceEvent(RTCSubscribedVideoConferenceEvent event) {
        LOGGER.info(String.format("[CONFERENCE] Received %s", event));
        Map<String, RemoteStream> remoteStreamMap = event.getRemoteStreams();
        // Users are resolved and the map replaced before the remote description is set, because
        // each track that description produces is looked up by mid in remoteStreams.
        fillUsersForRemoteStreams(remoteStreamMap);
        this.remoteStreams = remoteStreamMap;
        // The subscriber connection is created here, so it exists only after the first subscribed
        // event.
        createVideoSubscriberPeerConnection();
        setVideoSubscriberRemoteDescriptionAndCreateAnswer(event.getDescription());
    }

    @Subscribe
    public void onRTCUpdatedVideoConferenceEvent(RTCUpdatedVideoConferenceEvent event) {
        LOGGER.info(String.format("[CONFERENCE] Received %s", event));
        Map<String, RemoteStream> remoteStreamMap = event.getRemoteStreams();
        fillUsersForRemoteStreams(remoteStreamMap);
        // This must run while remoteStreams still holds the old map. Mids present there but
        // missing from the new map are the streams that ended. Example: old {0: camera of A, 1:
        // screen of A} and new {0: camera of A} removes only A's screen share.
        removeNonExistingStreams(remoteStreamMap);
        this.remoteStreams = remoteStreamMap;
        setVideoSubscriberRemoteDescriptionAndCreateAnswer(event.getDescription());
    }

    @Subscribe
    public void onRTCUnpublishedConferenceEvent(RTCUnpublishedVideoConferenceEvent event) {
        LOGGER.info(String.format("[CONFERENCE] Received %s", event));
        // After the server confirms the unpublish, the publisher connection is disposed, and a
        // later camera or screen share enable creates a new one.
        videoPublisherCleanup();
    }

    @Subscribe
    public void onRTCJoinedVideoConferenceEvent(RTCJoinedVideoConferenceEvent event) {
        LOGGER.info(String.format("[CONFERENCE] Received %s", event));
        // Once the video conference is joined, the camera starts automatically only if the video
        // option asked for it.
        if (isVideoOptionEnabled()) {
            enableCameraVideo();
        }
    }

    @Subscribe
    public void onRTCJoinVideoConferenceErrorEvent(RTCJoinVideoConferenceErrorEvent event) {
        LOGGER.warn(String.format("[CONFERENCE] Received %s", event));
        // A failed video join tears down both video connections. The audio connection and the
        // JOINED status stay as they are.
        videoPublisherCleanup();
        videoSubscriberCleanup();
        if (conferenceEventListener != null) {
            conferenceEventListener.onError(new ErrorEvent(event.getErrorCode()));
        }
    }

    private void enableCameraVideo() {
        // Camera and screen share use one publisher connection, and whichever is enabled first
        // creates it.
        if (videoPublisherPeerConnection == null) {
            createVideoPublisherPeerConnection();
        }

        // Order matters here. The capturer's observer and the track both come from this source,
        // and the track must be on the transceiver before the offer is made so the offer includes
        // it.
        localCameraSource = peerConnectionFactory.createVideoSource(false);
        localCameraCapturer = createCameraCapturer();
        initializeCameraCapturer();
        MediaStreamTrack cameraVideoTrack = createCameraVideoTrack();
        setLocalCameraVideoTrack(cameraVideoTrack);
        createVideoPublisherOffer();
        if (conferenceEventListener != null) {
            // The listener learns of the local camera right after the offer is started, before the
            // server has confirmed the publish.
            conferenceEventListener.onLocalCameraVideoAdded(EventFactory.localVideoAdded((VideoTrack) cameraVideoTrack));
        }

    }

    private void disableCameraVideo() {
        removeCameraVideo();
        // Before the video conference is joined nothing was published, so there is nothing to
        // offer (the video option's camera is not started yet).
        if (videoPublisherPeerConnection == null) {
            return;
        }
        // If the screen share still sends, the publisher connection is renegotiated with a publish
        // offer. With nothing left to send, an unpublish offer goes out instead.
        if (getScreenShareTrack() == null) {
            createVideoUnpublishOffer();
        } else {
            createVideoPublisherOffer();
        }
        if (conferenceEventListener != null) {
            conferenceEventListener.onLocalCameraVideoRemoved();
        }
    }

    private void enableScreenShare(ScreenCapturer screenCapturer) {
        if (videoPublisherPeerConnection == null) {
            createVideoPublisherPeerConnection();
        }

        // true marks this source as a screencast, unlike the camera's false.
        localScreenShareSource = peerConnectionFactory.createVideoSource(true);
        localScreenShareCapturer = createScreenShareCapturer(screenCapturer);
        initializeScreenCapturer();
        MediaStreamTrack screenShareTrack = createScreenShareTrack();
        setLocalScreenShareTrack(screenShareTrack);
        createVideoPublisherOffer();
        if (conferenceEventListener != null) {
            conferenceEventListener.onLocalScreenShareAdded(EventFactory.localVideoAdded((VideoTrack) screenShareTrack));
        }
    }

    private void disableScreenShare() {
        removeScreenShareVideo();
        // Mirrors disableCameraVideo: a camera that is still attached keeps the publisher alive
        // with a new publish offer.
        if (getCameraTrack() == null) {
            createVideoUnpublishOffer();
        } else {
            createVideoPublisherOffer();
        }
        if (conferenceEventListener != null) {
            conferenceEventListener.onLocalScreenShareRemoved();
        }
    }

    private boolean isVideoOptionEnabled() {
        // Null options count as no video.
        return conferenceOptions != null && conferenceOptions.isVideo();
    }

    private void fillUsersForRemoteStreams(Map<String, RemoteStream> remoteStreams) {
        // Replaces each stream's user with the ConferenceUser held in users for the same identity,
        // so later events share one object per user. An identity not in users leaves the stream
        // with a null user.
        for (RemoteStream remoteStream : remoteStreams.values()) {
            ConferenceUser user = users.get(remoteStream.getUser().getIdentity());
            remoteStream.setUser(user);
        }
    }

    private void removeNonExistingStreams(Map<String, RemoteStream> remoteStreamMap) {
        for (String mid : remoteStreams.keySet()) {

            if (!remoteStreamMap.containsKey(mid)) {
                RemoteStream remoteStream = remoteStreams.get(mid);
                ConferenceUser user = remoteStream.getUser();

                // Streams of any other type are dropped from the map with no listener call.
                if (isCameraVideo(remoteStream)) {
                    removeCameraVideo(user);
                } else if (isScreenShare(remoteStream)) {
                    removeScreenShare(user);
                }

            }
        }
    }

    private boolean isCameraVideo(RemoteStream remoteStream) {
        return remoteStream.getType().equals(VideoType.CAMERA);
    }

    private boolean isScreenShare(RemoteStream remoteStream) {
        return remoteStream.getType().equals(VideoType.SCREENSHARE);
    }

    private void removeScreenShare(ConferenceUser user) {
        String identity = user.getIdentity();
        // The listener is told about the removal even when the user had no RemoteVideo entry.
        RemoteVideo remoteVideo = remoteVideos.get(identity);
        if (remoteVideo != null) {
            remoteVideo.setScreenShare(null);
            removeUserIfNeeded(remoteVideo, identity);
        }

        if (conferenceEventListener != null) {
            conferenceEventListener.onUserScreenShareRemoved(new UserScreenShareRemovedEvent(user));
        }
    }

    private void removeCameraVideo(ConferenceUser user) {
        String identity = user.getIdentity();
        RemoteVideo remoteVideo = remoteVideos.get(identity);
        if (remoteVideo != null) {
            remoteVideo.setCamera(null);
            removeUserIfNeeded(remoteVideo, identity);
        }

        if (conferenceEventListener != null) {
            conferenceEventListener.onUserCameraVideoRemoved(new UserCameraVideoRemovedEvent(user));
        }
    }

    /**
     * Example: a user with both camera and screen share keeps the entry after one is removed and
     * loses it after both are gone.
     */
    private void removeUserIfNeeded(RemoteVideo remoteVideo, String identity) {
        if (remoteVideo.getScreenShare() == null && remoteVideo.getCamera() == null) {
            remoteVideos.remove(identity);
        }
    }

    protected void createPeerConnectionMonitor() {
        peerConnectionMediaMonitor = new PeerConnectionMediaMonitor(false, audioPeerConnection, eventBus);
    }

    private void finalizeConference(Runnable completion) {
        // The status becomes LEFT first, so a left event that arrives during stats collection
        // doesn't start a second teardown.
        this.conferenceStatus = ConferenceStatus.LEFT;
        conferenceDuration.setCallEnded();
        if (peerConnectionMediaMonitor != null) {
            // When a monitor exists, cleanup and the completion wait for its stop callback. That
            // callback logs each periodic sample, then the totals, so the stats are queued before
            // cleanup submits the logs.
            peerConnectionMediaMonitor.stop(totalStats -> {
                for (CallStats stats : peerConnectionMediaMonitor.getPeriodicStats()) {
                    logService.addLog(new LogEvent(stats.getTimestamp(), "call-media-stats", conferenceId, MapUtility.mapOf("stats", stats)));
                }
                logService.addLog(new LogEvent(totalStats.getTimestamp(), "call-total-media-stats", conferenceId, MapUtility.mapOf("stats", totalStats)));
                cleanup();
                completion.run();
            });
        } else {
            // With no monitor, as when audio ICE never connected, the teardown runs at once.
            cleanup();
            completion.run();
        }
    }

    private void setRemoteDescription(final SessionDescription sessionDescription) {
        // Success needs no action here; the audio connection moves on through the ICE events.
        Runner.runOnBackendThread(() -> audioPeerConnection.setRemoteDescription(new DefaultSdpObserver() {
            @Override
            public void onSetSuccess() {
            }
        }, sessionDescription));
    }

    private void setVideoPublisherRemoteDescription(final SessionDescription sessionDescription) {
        Runner.runOnBackendThread(() -> videoPublisherPeerConnection.setRemoteDescription(new DefaultSdpObserver() {
            @Override
            public void onSetSuccess() {
            }
        }, sessionDescription));
    }

    private void setVideoSubscriberRemoteDescriptionAndCreateAnswer(final SessionDescription sessionDescription) {
        Runner.runOnBackendThread(() -> videoSubscriberPeerConnection.setRemoteDescription(new DefaultSdpObserver() {
            @Override
            public void onSetSuccess() {
                // The answer is created only after the server's offer has been applied. The
                // observer sends it to the gateway with callId and conferenceId.
                videoSubscriberPeerConnection.createAnswer(new SubscribeVideoSdpObserver(callId, conferenceId, videoSubscriberPeerConnection, gateway, SessionDescription.Type.ANSWER), new MediaConstraints());
            }
        }, sessionDescription));
    }

    private void joinConference() {
        // Any failure while building the connection or the track ends the conference with a WebRTC
        // error, instead of leaving it in INITIALIZING.
        Runner.runOnBackendThread(() -> {
            try {
                createAudioPeerConnection();
                AudioTrack newLocalAudioTrack = createLocalAudioTrack();
                // The track follows the audio option, so a conference joined without audio starts
                // muted.
                localAudioTrack.setEnabled(conferenceOptions.isAudio());
                audioPeerConnection.addTrack(newLocalAudioTrack);
                // CreateSdpObserver receives the bus and the connection. onLocalDescriptionEvent
                // is the handler that forwards the local SDP to the server.
                createOffer(audioPeerConnection);
            } catch (Exception e) {
                LOGGER.error(String.format("Joining conference failed with error: %s", e.getMessage()));
                eventBus.post(new RTCLeftConferenceEvent(ErrorCode.EC_WEBRTC_ERROR));
            }
        });
    }

    private void createOffer(PeerConnection peerConnection) {
        peerConnection.createOffer(new CreateSdpObserver(eventBus, peerConnection), new MediaConstraints());
    }

    protected AudioTrack createLocalAudioTrack() {
        // The track is stored in localAudioTrack as well as returned, and mute() and muted() read
        // that field.
        MediaConstraints mediaConstraints = RTCFactory.audioOnlyMediaConstraints();
        AudioSource audioSource = peerConnectionFactory.createAudioSource(mediaConstraints);
        localAudioTrack = peerConnectionFactory.createAudioTrack("101", audioSource);
        return localAudioTrack;
    }

    private Boolean conferenceActive() {
        // Returns a boxed Boolean, which leave() compares with Boolean.TRUE.
        return conferenceStatus.equals(ConferenceStatus.JOINING) || conferenceStatus.equals(ConferenceStatus.JOINED);
    }

    protected void createAudioPeerConnection() {
        LOGGER.info("Creating audio peer connection...");
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(gateway.getConfig().getIceServers());
        // All three connections use the same setup: the gateway's ICE servers, candidates gathered
        // once, and Unified Plan, which the transceiver calls in this class work with.
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE;
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        PeerConnection.Observer observer = peerConnectionAudioObserver();
        audioPeerConnection = peerConnectionFactory.createPeerConnection(rtcConfig, observer);
    }

    protected void createVideoPublisherPeerConnection() {
        LOGGER.info("Creating video publisher peer connection...");
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(gateway.getConfig().getIceServers());
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE;
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        PeerConnection.Observer observer = publisherPeerConnectionVideoObserver();
        videoPublisherPeerConnection = peerConnectionFactory.createPeerConnection(rtcConfig, observer);
    }

    protected void createVideoSubscriberPeerConnection() {
        LOGGER.info("Creating video subscriber peer connection...");
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(gateway.getConfig().getIceServers());
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE;
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        PeerConnection.Observer observer = subscriberPeerConnectionVideoObserver();
        videoSubscriberPeerConnection = peerConnectionFactory.createPeerConnection(rtcConfig, observer);
    }

    private PeerConnection.Observer peerConnectionAudioObserver() {
        // Audio candidates go out with the conference action and no type. When the observer
        // reports a media stream, its first audio track is added to the audio connection on the
        // backend thread.
        return new ConferencingPeerConnectionObserver(
                iceCandidate -> eventBus.post(new RTCIceCandidateEvent(iceCandidate, "ice_candidate_conference", null)),
                mediaStream -> Runner.runOnBackendThread(() -> audioPeerConnection.addTrack(mediaStream.audioTracks.get(0))),
                eventBus
        );
    }

    private PeerConnection.Observer publisherPeerConnectionVideoObserver() {
        // The publisher tag lets onRTCIceCandidateEvent tell the server which video connection
        // each candidate belongs to.
        return new ConferencingPeerConnectionObserver(
                iceCandidate -> eventBus.post(new RTCIceCandidateEvent(iceCandidate, "ice_candidate_conference_video", "publisher")),
                eventBus,
                true
        );
    }

    private PeerConnection.Observer subscriberPeerConnectionVideoObserver() {
        return new ConferencingPeerConnectionObserver(
                iceCandidate -> eventBus.post(new RTCIceCandidateEvent(iceCandidate, "ice_candidate_conference_video", "subscriber")),
                rtpTransceiver -> Runner.runOnBackendThread(() -> {
                    // The transceiver mid is the key the server used in remoteStreams. It links
                    // the incoming track to its user and video type.
                    String mid = rtpTransceiver.getMid();

                    MediaStreamTrack mediaStreamTrack = rtpTransceiver.getReceiver().track();
                    RTCVideoTrack videoTrack = new RTCVideoTrack((VideoTrack) mediaStreamTrack);

                    RemoteStream remoteStream = remoteStreams.get(mid);

                    addRemoteVideo(videoTrack, remoteStream);
                }),
                eventBus,
                true
        );
    }

    private void addRemoteVideo(RTCVideoTrack videoTrack, RemoteStream remoteStream) {
        ConferenceUser user = remoteStream.getUser();

        RemoteVideo remoteVideo = remoteVideos.get(user.getIdentity());

        // Streams of any other type get no remote video entry and no listener call.
        if (isCameraVideo(remoteStream)) {
            addCameraVideo(videoTrack, user, remoteVideo);
        } else if (isScreenShare(remoteStream)) {
            addScreenShare(videoTrack, user, remoteVideo);
        }

    }

    private void addCameraVideo(RTCVideoTrack videoTrack, ConferenceUser user, RemoteVideo remoteVideo) {
        if (remoteVideo == null) {
            // The first track for a user creates the entry, with the camera in the first
            // constructor slot. A later track fills its slot on the existing entry.
            remoteVideos.put(user.getIdentity(), new RemoteVideo(videoTrack, null));
        } else {
            remoteVideo.setCamera(videoTrack);
        }

        if (conferenceEventListener != null) {
            conferenceEventListener.onUserCameraVideoAdded(new UserCameraVideoAddedEvent(user, videoTrack));
        }
    }

    private void addScreenShare(RTCVideoTrack videoTrack, ConferenceUser user, RemoteVideo remoteVideo) {
        if (remoteVideo == null) {
            remoteVideos.put(user.getIdentity(), new RemoteVideo(null, videoTrack));
        } else {
            remoteVideo.setScreenShare(videoTrack);
        }

        if (conferenceEventListener != null) {
            conferenceEventListener.onUserScreenShareAdded(new UserScreenShareAddedEvent(user, videoTrack));
        }
    }

    private void stopCameraCapture() {
        // Stops and disposes the capturer, its texture helper and then the source. Any exception
        // is logged, so callers such as cleanup keep going.
        try {
            if (localCameraCapturer != null) {
                localCameraCapturer.stopCapture();
                localCameraCapturer.dispose();
                localCameraCapturer = null;
                cameraTextureHelper.dispose();
            }
            if (localCameraSource != null) {
                localCameraSource.dispose();
            }
        } catch (Exception e) {
            LOGGER.error(String.format("Error stopping VideoCapturer: %s", e.getMessage()));
        }
    }

    private void stopScreenShareCapture() {
        try {
            if (localScreenShareCapturer != null) {
                localScreenShareCapturer.stopCapture();
                localScreenShareCapturer.dispose();
                localScreenShareCapturer = null;
                screenShareTextureHelper.dispose();
            }
            if (localScreenShareSource != null) {
                localScreenShareSource.dispose();
                localScreenShareSource = null;
            }
        } catch (Exception e) {
            LOGGER.error(String.format("Error stopping ScreenShareCapturer: %s", e.getMessage()));
        }
    }

    private void removeCameraVideo() {
        MediaStreamTrack cameraTrack = getCameraTrack();
        // The track is disabled and detached, and the transceiver is set INACTIVE but kept, so
        // setLocalCameraVideoTrack can reuse it. getCameraTrack returns null from here on.
        if (cameraVideoRtpTransceiver != null && cameraTrack != null) {
            cameraTrack.setEnabled(false);
            cameraVideoRtpTransceiver.getSender().setTrack(null, true);
            cameraVideoRtpTransceiver.setDirection(RtpTransceiver.RtpTransceiverDirection.INACTIVE);
        }

        // Capture is stopped on the backend thread even when nothing was attached;
        // stopCameraCapture skips null parts.
        Runner.runOnBackendThread(this::stopCameraCapture);
    }

    private void removeScreenShareVideo() {
        MediaStreamTrack screenShareTrack = getScreenShareTrack();
        if (screenShareRtpTransceiver != null && screenShareTrack != null) {
            screenShareTrack.setEnabled(false);
            screenShareRtpTransceiver.getSender().setTrack(null, true);
            screenShareRtpTransceiver.setDirection(RtpTransceiver.RtpTransceiverDirection.INACTIVE);
        }

        Runner.runOnBackendThread(this::stopScreenShareCapture);
    }

    private MediaStreamTrack getScreenShareTrack() {
        // A track counts as attached while the send-only transceiver's sender holds it. The remove
        // methods clear it with setTrack(null).
        if (screenShareRtpTransceiver != null && screenShareRtpTransceiver.getSender() != null) {
            return screenShareRtpTransceiver.getSender().track();
        }

        return null;
    }

    private MediaStreamTrack getCameraTrack() {
        if (cameraVideoRtpTransceiver != null && cameraVideoRtpTransceiver.getSender() != null) {
            return cameraVideoRtpTransceiver.getSender().track();
        }

        return null;
    }

    private void createVideoPublisherOffer() {
        CallIdentifier callIdentifier = new CallIdentifier(callId, null);
        // The observer gets both transceivers as they are now (either may be null), so it must be
        // built after setLocalCameraVideoTrack or setLocalScreenShareTrack has updated them.
        PublishVideoConferenceSdpObserver videoPublishOffer = new PublishVideoConferenceSdpObserver(callIdentifier, conferenceId, cameraVideoRtpTransceiver, screenShareRtpTransceiver, videoPublisherPeerConnection, gateway, "offer");
        videoPublisherPeerConnection.createOffer(videoPublishOffer, new MediaConstraints());
    }

    private void createVideoUnpublishOffer() {
        CallIdentifier callIdentifier = new CallIdentifier(callId, null);
        UnpublishVideoConferenceSdpObserver videoUnpublishOffer = new UnpublishVideoConferenceSdpObserver(callIdentifier, gateway);
        videoPublisherPeerConnection.createOffer(videoUnpublishOffer, new MediaConstraints());
    }

    private VideoCapturer createCameraCapturer() {
        VideoCapturer videoCapturer;
        // When a configured orientation is present it is used with no fallback if that camera is
        // missing. Otherwise the default orientation is tried first, then the opposite one.
        if (options() != null && options().getVideoOptions() != null && options().getVideoOptions().getCameraOrientation() != null) {
            localCameraOrientation = options().getVideoOptions().getCameraOrientation();
            videoCapturer = createVideoCapturer(localCameraOrientation);
        } else {
            localCameraOrientation = RTCCallProperties.DEFAULT_VIDEO_CAMERA_ORIENTATION;
            videoCapturer = createDefaultVideoCapturer();
        }
        return videoCapturer;
    }

    private ScreenCapturerAndroid createScreenShareCapturer(ScreenCapturer screenCapturer) {
        // When the system ends the projection, for example because the user revoked permission,
        // stopScreenShare runs the same teardown as a stop from the app.
        return new ScreenCapturerAndroid(screenCapturer.getScreenCaptureIntentData(), new MediaProjection.Callback() {
            @Override
            public void onStop() {
                LOGGER.info("User revoked permission to capture the screen.");
                stopScreenShare();
            }
        });
    }

    private VideoCapturer createVideoCapturer(VideoOptions.CameraOrientation cameraOrientation) {
        boolean frontFacing = VideoOptions.CameraOrientation.FRONT.equals(cameraOrientation);
        return createVideoCapturer(frontFacing);
    }

    private VideoCapturer createVideoCapturer(boolean frontFacing) {
        // Uses the Camera1 enumerator with capture to textures. The first device whose facing
        // matches is used, and null means no device matched.
        CameraEnumerator enumerator = new Camera1Enumerator(true);
        final String[] deviceNames = enumerator.getDeviceNames();

        // First, try to find front/back camera
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName) == frontFacing) {
                return enumerator.createCapturer(deviceName, null);
            }
        }

        return null;
    }

    private VideoCapturer createDefaultVideoCapturer() {
        boolean frontFacing = VideoOptions.CameraOrientation.FRONT.equals(RTCCallProperties.DEFAULT_VIDEO_CAMERA_ORIENTATION);
        VideoCapturer videoCapturer = createVideoCapturer(frontFacing);
        if (videoCapturer != null) {
            return videoCapturer;
        }
        return createVideoCapturer(!frontFacing);
    }

    private void initializeCameraCapturer() {
        // Each initialization creates its own SurfaceTextureHelper on a thread with this name; it is
        // disposed with its capturer.
        cameraTextureHelper = SurfaceTextureHelper.create(VIDEO_CAPTURE_THREAD, RTCFactory.getEglBaseContext());
        localCameraCapturer.initialize(cameraTextureHelper, context, localCameraSource.getCapturerObserver());
        localCameraCapturer.startCapture(RTCCallProperties.DEFAULT_VIDEO_WIDTH, RTCCallProperties.DEFAULT_VIDEO_HEIGHT, RTCCallProperties.DEFAULT_VIDEO_FRAMERATE);
    }

    private void initializeScreenCapturer() {
        screenShareTextureHelper = SurfaceTextureHelper.create(SCREENSHARE_CAPTURE_THREAD, RTCFactory.getEglBaseContext());
        localScreenShareCapturer.initialize(screenShareTextureHelper, context, localScreenShareSource.getCapturerObserver());
        localScreenShareCapturer.startCapture(RTCCallProperties.DEFAULT_VIDEO_WIDTH, RTCCallProperties.DEFAULT_VIDEO_HEIGHT, RTCCallProperties.DEFAULT_VIDEO_FRAMERATE);
    }

    private MediaStreamTrack createCameraVideoTrack() {
        MediaStreamTrack localCameraTrack = peerConnectionFactory.createVideoTrack("100", localCameraSource);
        localCameraTrack.setEnabled(true);

        return localCameraTrack;
    }

    private MediaStreamTrack createScreenShareTrack() {
        MediaStreamTrack localScreenShareTrack = peerConnectionFactory.createVideoTrack("101", localScreenShareSource);
        localScreenShareTrack.setEnabled(true);

        return localScreenShareTrack;
    }

    private void setLocalCameraVideoTrack(MediaStreamTrack localCameraTrack) {
        // The first use adds a send-only transceiver. Later uses revive the kept one, undoing the
        // INACTIVE direction and null track set by removeCameraVideo.
        if (cameraVideoRtpTransceiver == null) {
            cameraVideoRtpTransceiver = videoPublisherPeerConnection.addTransceiver(localCameraTrack, new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY));
        } else {
            cameraVideoRtpTransceiver.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY);
            cameraVideoRtpTransceiver.getSender().setTrack(localCameraTrack, true);
        }
    }

    private void setLocalScreenShareTrack(MediaStreamTrack localScreenShareTrack) {
        // Same reuse rule as for the camera: a screen share transceiver, once added, stays for the
        // life of the publisher connection.
        if (screenShareRtpTransceiver == null) {
            screenShareRtpTransceiver = videoPublisherPeerConnection.addTransceiver(localScreenShareTrack, new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY));
        } else {
            screenShareRtpTransceiver.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY);
            screenShareRtpTransceiver.getSender().setTrack(localScreenShareTrack, true);
        }
    }

    private void videoPublisherCleanup() {
        // Camera capture is stopped only if a capturer exists, and that stop runs on the backend
        // thread.
        if (localCameraCapturer != null) {
            Runner.runOnBackendThread(this::stopCameraCapture);
        }
        // Called whether or not a screen share is running; it copes with a missing transceiver or
        // track.
        removeScreenShareVideo();

        // Transceivers are stopped and forgotten before the connection is disposed, so the next
        // enable creates both anew.
        if (cameraVideoRtpTransceiver != null) {
            cameraVideoRtpTransceiver.stop();
            cameraVideoRtpTransceiver = null;
        }
        if (screenShareRtpTransceiver != null) {
            screenShareRtpTransceiver.stop();
            screenShareRtpTransceiver = null;
        }
        if (videoPublisherPeerConnection != null) {
            videoPublisherPeerConnection.dispose();
            videoPublisherPeerConnection = null;
        }
    }

    private void videoSubscriberCleanup() {
        if (videoSubscriberPeerConnection != null) {
            videoSubscriberPeerConnection.dispose();
            videoSubscriberPeerConnection = null;
        }
    }

    private void cleanup() {
        // Listener-visible state is cleared first, then the video connections are torn down, then
        // the logs are submitted and the audio connection is disposed on the backend thread.
        users.clear();
        remoteVideos.clear();
        remoteStreams.clear();
        videoPublisherCleanup();
        videoSubscriberCleanup();

        if (null != logService) {
            Runner.runOnBackendThread(logService::submitLogs);
        }

        if (null != audioPeerConnection) {
            Runner.runOnBackendThread(audioPeerConnection::dispose);
        }
        callFlowManager.afterFinished();
        // Unregistering means no further bus events reach this conference, so joining again needs
        // a new DefaultConference.
        eventBus.unregister(this);
    }

}
