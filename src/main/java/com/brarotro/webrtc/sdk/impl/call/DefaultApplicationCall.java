/*
 * Runs one application call on Android. It owns one audio peer connection, optional video
 * publisher and subscriber peer connections, the local camera and screen-share media, an optional
 * data channel, and a local copy of the conference or dialog participants and their remote videos.
 * Public methods check the call's status, role and reconnect state, change local media and send
 * requests through the gateway. Server and WebRTC replies arrive as EventBus events on the
 * @Subscribe handlers, which update shared flags and maps and forward typed events to the
 * listener. Subclasses supply negotiateCall, and teardown runs in cleanup once a hangup event
 * arrives.
 */
package com.brarotro.webrtc.sdk.impl.call;

import android.content.Context;
import android.media.projection.MediaProjection;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.brarotro.webrtc.sdk.api.call.ApplicationCall;
import com.brarotro.webrtc.sdk.api.call.DataChannel;
import com.brarotro.webrtc.sdk.api.device.AudioDeviceManager;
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
import com.brarotro.webrtc.sdk.api.event.listener.NetworkQualityEventListener;
import com.brarotro.webrtc.sdk.api.event.listener.ParticipantNetworkQualityEventListener;
import com.brarotro.webrtc.sdk.api.event.network.NetworkQualityChangedEvent;
import com.brarotro.webrtc.sdk.api.event.network.ParticipantNetworkQualityChangedEvent;
import com.brarotro.webrtc.sdk.api.exception.ActionFailedException;
import com.brarotro.webrtc.sdk.api.exception.MissingPermissionsException;
import com.brarotro.webrtc.sdk.api.model.CallStatus;
import com.brarotro.webrtc.sdk.api.model.ErrorCode;
import com.brarotro.webrtc.sdk.api.model.RecordingState;
import com.brarotro.webrtc.sdk.api.model.RemoteVideo;
import com.brarotro.webrtc.sdk.api.model.VideoRemovalReason;
import com.brarotro.webrtc.sdk.api.model.device.AudioDevice;
import com.brarotro.webrtc.sdk.api.model.device.AudioDeviceType;
import com.brarotro.webrtc.sdk.api.model.participant.Participant;
import com.brarotro.webrtc.sdk.api.model.participant.ParticipantState;
import com.brarotro.webrtc.sdk.api.model.role.Role;
import com.brarotro.webrtc.sdk.api.model.role.RoleType;
import com.brarotro.webrtc.sdk.api.model.stats.CurrentMediaStats;
import com.brarotro.webrtc.sdk.api.model.stats.TotalMediaStats;
import com.brarotro.webrtc.sdk.api.model.video.RTCVideoTrack;
import com.brarotro.webrtc.sdk.api.model.video.ScreenCapturer;
import com.brarotro.webrtc.sdk.api.options.ApplicationCallOptions;
import com.brarotro.webrtc.sdk.api.options.AudioOptions;
import com.brarotro.webrtc.sdk.api.options.RecordingType;
import com.brarotro.webrtc.sdk.api.options.VideoOptions;
import com.brarotro.webrtc.sdk.impl.call.flow.CallFlowManager;
import com.brarotro.webrtc.sdk.impl.call.handler.AudioMediaHandler;
import com.brarotro.webrtc.sdk.impl.call.handler.CameraVideoMediaHandler;
import com.brarotro.webrtc.sdk.impl.call.handler.ScreenShareVideoMediaHandler;
import com.brarotro.webrtc.sdk.impl.call.monitor.audio.AudioEnergyMonitor;
import com.brarotro.webrtc.sdk.impl.call.monitor.audio.DefaultAudioEnergyMonitor;
import com.brarotro.webrtc.sdk.impl.call.observer.DefaultSdpObserver;
import com.brarotro.webrtc.sdk.impl.call.observer.PeerConnectionObserver;
import com.brarotro.webrtc.sdk.impl.device.DefaultAudioDeviceManager;
import com.brarotro.webrtc.sdk.impl.event.call.RTCCallAcceptedEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCCallRecordingStartedEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCCallRecordingStoppedEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCCallRingingEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCConferenceRecordingStartedEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCConferenceRecordingStoppedEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCDialogCreatedEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCDialogEstablishedEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCDialogFailedEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCDialogFinishedEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCDialogRecordingStartedEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCDialogRecordingStoppedEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCHangupEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCIceCandidateEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCIceConnectedEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCIceFailedEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCJoinVideoCallErrorEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCJoinVideoConferenceErrorEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCJoinedApplicationConferenceEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCJoinedVideoCallEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCJoinedVideoConferenceEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCLeftApplicationConferenceEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCMachineDetectionFailedEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCMachineDetectionFinishedEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCMessageReceivedEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCParticipantDisconnectedEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCParticipantMediaChangedEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCParticipantReconnectedEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCParticipantRoleChangedEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCParticipantStartedTalkingEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCParticipantStoppedTalkingEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCPublishVideoCallErrorEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCPublishVideoConferenceErrorEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCPublishedVideoCallEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCPublishedVideoConferenceEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCReceivingVideoMediaEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCRemoteDescriptionEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCRoleChangedEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCStartedTalkingEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCStoppedTalkingEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCSubscribeVideoConferenceErrorEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCSubscribedVideoEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCTrickleIceEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCUnpublishedVideoCallEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCUnpublishedVideoConferenceEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCUpdatedVideoEvent;
import com.brarotro.webrtc.sdk.impl.event.datachannel.RTCSetupDataChannelErrorEvent;
import com.brarotro.webrtc.sdk.impl.event.datachannel.RTCSetupDataChannelEvent;
import com.brarotro.webrtc.sdk.impl.event.network.RTCParticipantNetworkQualityChangedEvent;
import com.brarotro.webrtc.sdk.impl.event.reconnect.CallReconnectState;
import com.brarotro.webrtc.sdk.impl.event.reconnect.ConferenceReconnectState;
import com.brarotro.webrtc.sdk.impl.event.reconnect.DialogReconnectState;
import com.brarotro.webrtc.sdk.impl.event.reconnect.RTCCallReconnected;
import com.brarotro.webrtc.sdk.impl.event.reconnect.RTCCallReconnectedEvent;
import com.brarotro.webrtc.sdk.impl.event.reconnect.RTCCallReconnecting;
import com.brarotro.webrtc.sdk.impl.event.rtc.RTCDisconnectEvent;
import com.brarotro.webrtc.sdk.impl.gateway.Gateway;
import com.brarotro.webrtc.sdk.impl.gateway.socket.RequestFactory;
import com.brarotro.webrtc.sdk.impl.log.LogService;
import com.brarotro.webrtc.sdk.impl.log.MessageLogEvent;
import com.brarotro.webrtc.sdk.impl.model.ApplicationCallState;
import com.brarotro.webrtc.sdk.impl.model.CallDuration;
import com.brarotro.webrtc.sdk.impl.model.LocalMedia;
import com.brarotro.webrtc.sdk.impl.model.MediaUpdateStatus;
import com.brarotro.webrtc.sdk.impl.model.MidLabel;
import com.brarotro.webrtc.sdk.impl.model.ParticipantStream;
import com.brarotro.webrtc.sdk.impl.model.VideoType;
import com.brarotro.webrtc.sdk.impl.stats.MediaType;
import com.brarotro.webrtc.sdk.impl.stats.MonitoredPeerConnection;
import com.brarotro.webrtc.sdk.impl.stats.NetworkQualityStatistics;
import com.brarotro.webrtc.sdk.impl.stats.PeerConnectionTag;
import com.brarotro.webrtc.sdk.impl.stats.monitor.NetworkQualityMonitor;
import com.brarotro.webrtc.sdk.impl.util.BiConsumer;
import com.brarotro.webrtc.sdk.impl.util.Consumer;
import com.brarotro.webrtc.sdk.impl.util.Function;
import com.brarotro.webrtc.sdk.impl.util.RTCFactory;
import com.brarotro.webrtc.sdk.impl.util.Runner;
import com.brarotro.webrtc.sdk.impl.util.SdpUtil;
import com.brarotro.webrtc.sdk.logging.Logger;
import com.brarotro.webrtc.sdk.videofilter.DefaultVideoFilterManager;
import com.brarotro.webrtc.sdk.videofilter.VideoFilter;
import com.brarotro.webrtc.sdk.videofilter.VideoFilterException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpParameters;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

/**
 * Implementation of {@link ApplicationCall}.
 */
public abstract class DefaultApplicationCall implements ApplicationCall {
    /**
     * startScreenShare compares the screen capture intent result with this value. Only an equal
     * result lets screen sharing go on; any other result returns quietly, with no exception and no
     * event.
     */
    private static final int CAPTURE_PERMISSION_GRANTED = -1;
    /**
     * Upper bitrate in bits per second that audioQualityMode sets on each audio encoding in
     * LOW_DATA mode, so 10_000 caps audio at 10 kbps.
     */
    private static final int LOW_DATA_AUDIO_BITRATE = 10_000;
    /**
     * Lower bitrate in bits per second that audioQualityMode sets in HIGH_QUALITY mode, so audio
     * is floored at 64 kbps and has no upper cap.
     */
    private static final int HIGH_QUALITY_AUDIO_BITRATE = 64_000;
    private static final Logger LOGGER = Logger.getLogger(DefaultApplicationCall.class.getName());

    @NonNull
    private final Context context;
    @NonNull
    protected final Gateway gateway;
    @NonNull
    protected final EventBus eventBus;
    @NonNull
    protected final CallFlowManager callFlowManager;

    /**
     * Sent with every gateway request for this call and attached to each forwarded log line. It is
     * a random UUID unless the package-private constructor supplies one.
     */
    @NonNull
    protected String callId;
    @NonNull
    protected String callsConfigurationId;
    /**
     * Set while the call is in a conference or a dialog. Peer connections created in that time tag
     * their monitor with conferenceId when present, else with dialogId, and
     * updateMonitorConferenceId retags existing ones when either changes.
     */
    @Nullable
    protected String conferenceId;
    @Nullable
    protected String dialogId;

    @Nullable
    protected ApplicationCallEventListener applicationCallEventListener;
    @Nullable
    private NetworkQualityEventListener networkQualityEventListener;
    @Nullable
    private ParticipantNetworkQualityEventListener participantNetworkQualityEventListener;

    @NonNull
    private final CallDuration callDuration;
    @NonNull
    protected ApplicationCallOptions applicationCallOptions;
    @NonNull
    private final PeerConnectionFactory peerConnectionFactory;
    /**
     * Moves from INITIALIZED to RINGING and ESTABLISHED. A local hangup sets FINISHING and cleanup
     * sets FINISHED, and callInProgress treats both of those as over.
     */
    @NonNull
    protected CallStatus callStatus = CallStatus.INITIALIZED;

    /**
     * The orientation last applied to the camera. It starts from the options and changes only
     * after a capture restart succeeds.
     */
    @NonNull
    protected VideoOptions.CameraOrientation localCameraOrientation;

    @NonNull
    private final NetworkQualityMonitor networkQualityMonitor;
    /**
     * Guards local video changes. It is ADDING_VIDEO or REMOVING_VIDEO while that work runs,
     * MEDIA_PENDING once the publisher's remote answer is set, and IDLE again after
     * RTCReceivingVideoMediaEvent or a publisher cleanup. validateMediaUpdateStatus only lets
     * camera and screen-share requests through in IDLE or MEDIA_PENDING.
     */
    @NonNull
    protected MediaUpdateStatus mediaUpdateStatus = MediaUpdateStatus.IDLE;

    @NonNull
    private final String currentParticipantIdentity;
    /**
     * Keyed by endpoint identifier, and it includes the local participant once the server lists
     * it. The role check, the mute flag and the local talking events all read the local entry.
     */
    @NonNull
    private final Map<String, Participant> conferenceParticipants;
    /**
     * Keyed by participant identifier. Each entry holds a camera track, a screen-share track or
     * both, and removeUserIfNeeded drops the entry once both are null.
     */
    @NonNull
    private final Map<String, RemoteVideo> participantVideos;
    /**
     * Keyed by transceiver mid on the subscriber connection. Subscribe and update events replace
     * it as a whole. It is read when a remote track arrives, to find whose stream the track is and
     * whether it is camera or screen share.
     */
    @NonNull
    private Map<String, ParticipantStream> participantStreams;

    @NonNull
    protected AudioOptions.AudioQualityMode audioQualityMode;
    /**
     * Remote audio ICE candidates that arrive before the audio remote description is set.
     * setRemoteCandidates adds and clears them, and hangup replaces the list with an empty one.
     */
    @NonNull
    private List<IceCandidate> remoteCandidates = new ArrayList<>();
    /**
     * Becomes true once an audio remote description is applied. Until then, onRTCTrickleIceEvent
     * buffers candidates instead of adding them.
     */
    private boolean hasRemoteDescription = false;
    /**
     * These flags decide which handlers act. Events for a plain call act only when both are false,
     * and conference events act when either is true. The data channel and the publisher's ICE
     * candidate action also read them.
     */
    private boolean joinedConference = false;
    private boolean joinedDialog = false;
    /**
     * Copied from each remote description event. When true, an audio ICE connection raises early
     * media instead of establishing the call.
     */
    private boolean isEarlyMedia = false;

    @Nullable
    protected AudioMediaHandler audioMediaHandler;
    @Nullable
    protected MonitoredPeerConnection audioPeerConnection;
    @Nullable
    private CameraVideoMediaHandler cameraVideoMediaHandler;
    @Nullable
    private ScreenShareVideoMediaHandler screenShareVideoMediaHandler;
    @Nullable
    private MonitoredPeerConnection videoPublisherPeerConnection;
    @Nullable
    private MonitoredPeerConnection videoSubscriberPeerConnection;
    @NonNull
    private final DefaultAudioDeviceManager defaultAudioDeviceManager;
    @Nullable
    private DefaultDataChannel dataChannel;
    @Nullable
    private DefaultVideoFilterManager videoFilterManager;
    @Nullable
    private AudioEnergyMonitor audioEnergyMonitor;

    @NonNull
    private final RecordingState recordingState;

    /**
     * True from an accepted reconnecting event until the reconnected event has been handled. While
     * it is set, media actions throw and ICE connected events are ignored.
     */
    private boolean reconnecting = false;

    public DefaultApplicationCall(
            @NonNull Gateway gateway,
            @NonNull EventBus eventBus,
            @NonNull Context context,
            @Nullable ApplicationCallEventListener applicationCallEventListener,
            @NonNull ApplicationCallOptions applicationCallOptions,
            @NonNull String currentParticipantIdentity,
            @NonNull String callsConfigurationId) {

        // The public constructor generates a random UUID as the call id and delegates to the
        // constructor below.
        this(gateway, eventBus, context, applicationCallEventListener, applicationCallOptions, currentParticipantIdentity, callsConfigurationId, UUID.randomUUID().toString());
    }

    DefaultApplicationCall(
            @NonNull Gateway gateway,
            @NonNull EventBus eventBus,
            @NonNull Context context,
            @Nullable ApplicationCallEventListener applicationCallEventListener,
            @NonNull ApplicationCallOptions applicationCallOptions,
            @NonNull String currentParticipantIdentity,
            @NonNull String callsConfigurationId,
            @NonNull String callId
    ) {

        this.gateway = gateway;
        this.eventBus = eventBus;
        this.context = context;
        this.applicationCallEventListener = applicationCallEventListener;

        this.callId = callId;
        this.applicationCallOptions = applicationCallOptions;
        // The camera orientation and audio quality mode are read into fields here. Later changes
        // made through this object update those fields, not the options.
        this.localCameraOrientation = applicationCallOptions.getVideoOptions().getCameraOrientation();
        this.audioQualityMode = applicationCallOptions.getAudioOptions().getAudioQualityMode();

        this.conferenceParticipants = new HashMap<>();
        this.participantVideos = new HashMap<>();
        this.participantStreams = new HashMap<>();

        // The energy monitor has to exist before the factory is built, because the factory is
        // given it.
        createAudioEnergyMonitor();
        AudioOptions.AudioProcessingMode audioProcessingMode = this.applicationCallOptions.getAudioOptions().getAudioProcessingMode();
        this.peerConnectionFactory = RTCFactory.peerConnectionFactory(this.context, audioProcessingMode, audioEnergyMonitor);
        this.callFlowManager = RTCFactory.callFlowManager(this.context);
        this.networkQualityMonitor = new NetworkQualityMonitor();
        this.callDuration = new CallDuration();
        this.currentParticipantIdentity = currentParticipantIdentity;
        this.callsConfigurationId = callsConfigurationId;
        this.recordingState = new RecordingState();
        // Called right after the flow manager is created; cleanup later calls afterFinished on the
        // same manager.
        this.callFlowManager.afterInit();
        // The device manager starts here and is stopped as the last step of cleanup.
        defaultAudioDeviceManager = new DefaultAudioDeviceManager(context);
        defaultAudioDeviceManager.start();

        // The data channel is created only when the options enable it; otherwise dataChannel stays
        // null and its handlers do nothing.
        createDataChannel();
        // Video filters need API 29 (Q). On older devices a requested filter is ignored and
        // videoFilterManager stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            VideoFilter requestedVideoFilter = options().getVideoOptions().getVideoFilter();
            if (requestedVideoFilter != null) {
                videoFilterManager = new DefaultVideoFilterManager(requestedVideoFilter);
            }
        }

        // Forwards SDK log lines to LogService, tagged with this call id, but only while the
        // gateway is connected and only for levels whose ordinal is at least the configured one.
        // With a configured ordinal of 2, messages of ordinal 2 and above are kept and lower ones
        // are dropped. cleanup calls Logger.unsubscribe.
        Logger.subscribe((level, message) -> {
            if (gateway.isConnected()) {
                if (gateway.getConfig().getLogLevel().ordinal() <= level.ordinal()) {
                    LogService.shared.addLog(new MessageLogEvent(level.name(), message, System.currentTimeMillis(), callId));
                }
            }
        });

        // Registration comes last, after every field is set, so no @Subscribe handler runs on a
        // half-built object. cleanup unregisters.
        this.eventBus.register(this);
    }

    /**
     * Does nothing when no listener is set. An exception thrown by the listener is logged and
     * swallowed, so a failing callback cannot abort the handler that raised the event or skip the
     * steps after it.
     */
    private <T> void invokeListener(BiConsumer<ApplicationCallEventListener, T> listener, T event) {
        if (applicationCallEventListener == null) {
            return;
        }
        try {
            listener.accept(applicationCallEventListener, event);
        } catch (Exception ex) {
            LOGGER.error(String.format("Exception while invoking call event listener! %s", ex.getMessage()));
        }
    }

    /**
     * Event-less variant with the same null check and exception handling; no code in this class
     * calls it.
     */
    private void invokeListener(Consumer<ApplicationCallEventListener> listener)  {
        if (applicationCallEventListener == null) {
            return;
        }
        try {
            listener.accept(applicationCallEventListener);
        } catch (Exception ex) {
            LOGGER.error(String.format("Exception while invoking call event listener! %s", ex.getMessage()));
        }
    }

    @Override
    public @NonNull String id() {
        return callId;
    }

    @Override
    public @NonNull ApplicationCallOptions options() {
        return applicationCallOptions;
    }

    @Override
    public @NonNull Map<String, String> customData() {
        return options().getCustomData();
    }

    @Override
    public @NonNull CallStatus status() {
        return callStatus;
    }

    @Override
    public int duration() {
        return callDuration.duration();
    }

    @Override
    public @NonNull Date startTime() {
        return callDuration.getStartTime();
    }

    @Override
    public Date establishTime() {
        return callDuration.getEstablishTime();
    }

    @Override
    public Date endTime() {
        return callDuration.getEndTime();
    }

    @Override
    public @NonNull String callsConfigurationId() {
        return callsConfigurationId;
    }

    @Override
    public @NonNull List<Participant> participants() {
        // Both getters return new collections, so callers cannot change the internal maps. The
        // Participant and RemoteVideo objects inside them are the same instances this class keeps
        // updating.
        return new ArrayList<>(conferenceParticipants.values());
    }

    @Override
    public @NonNull Map<String, RemoteVideo> remoteVideos() {
        return new HashMap<>(participantVideos);
    }

    @Override
    public void mute(boolean shouldMute) throws ActionFailedException {
        // The role check comes first: in a conference, any role other than DEFAULT or ADVISOR
        // throws. While reconnecting, the call also throws. muteInternal throws when no audio
        // handler exists.
        validateRoleMediaAllowed();
        validateMediaActionAllowed();
        muteInternal(shouldMute);
    }

    @Override
    public boolean muted() {
        // Reports unmuted when no audio handler exists, for example before the audio stream is
        // created or after cleanup.
        if (audioMediaHandler != null) {
            return audioMediaHandler.isMuted();
        }
        return false;
    }

    @Override
    public void speakerphone(boolean enabled) {
        try {
            // Selects the first device in list order that matches. With enabled true that is the
            // first SPEAKER; with enabled false it is the first device that is not a speaker. If
            // none matches, the active device is left as it is. A missing permission is logged,
            // not thrown.
            for (AudioDevice audioDevice : defaultAudioDeviceManager.getAvailableAudioDevices()) {
                boolean requestedAndFoundSpeakerphone = enabled && audioDevice.getAudioDeviceType() == AudioDeviceType.SPEAKER;
                boolean requestedAndFoundOtherDevice = !enabled && audioDevice.getAudioDeviceType() != AudioDeviceType.SPEAKER;
                if (requestedAndFoundSpeakerphone || requestedAndFoundOtherDevice) {
                    defaultAudioDeviceManager.selectAudioDevice(audioDevice);
                    break;
                }
            }
        } catch (MissingPermissionsException ex) {
            LOGGER.error(ex.getMessage());
        }
    }

    @Override
    public boolean speakerphone() {
        // True only when a device is active and it is a speaker; no active device counts as false.
        return defaultAudioDeviceManager.getActiveDevice() != null &&
                defaultAudioDeviceManager.getActiveDevice().getAudioDeviceType() == AudioDeviceType.SPEAKER;
    }

    @Override
    public void sendDTMF(@NonNull String dtmf) throws ActionFailedException {
        Objects.requireNonNull(dtmf, "Parameter 'dtmf' cannot be null!");

        // Rejects any character outside 0–9, *, # and A–D: "12#" passes and "1E" throws
        // MEDIA_ERROR. An empty string contains no such character, so it passes this check. Any
        // status other than ESTABLISHED then throws.
        if (dtmf.matches(".*[^0-9*#A-D].*")) {
            throw new ActionFailedException(ErrorCode.MEDIA_ERROR);
        } else if (callStatus != CallStatus.ESTABLISHED) {
            throw new ActionFailedException(new ErrorCode(10103, "MEDIA_ERROR", "Call not established, action not allowed!"));
        }
        // Role and reconnect checks run after the format and status checks, so a malformed string
        // fails with MEDIA_ERROR before either of them.
        validateRoleMediaAllowed();
        validateMediaActionAllowed();
        gateway.sendMessage(RequestFactory.DTMFInfo(callId, dtmf, 500));
    }

    @Override
    public void cameraVideo(boolean cameraVideo) throws ActionFailedException {
        validateRoleMediaAllowed();
        validateMediaActionAllowed();
        validateMediaUpdateStatus();
        // A request that matches the current state returns early, so turning the camera on twice
        // does not build a second handler. All three validations still run first and can throw.
        if (cameraVideo == hasCameraVideo()) {
            return;
        }
        if (cameraVideo) {
            addLocalCameraVideo();
        } else {
            removeLocalCameraVideo(VideoRemovalReason.USER_REQUEST);
        }
    }

    @Override
    public boolean hasCameraVideo() {
        return cameraVideoMediaHandler != null && cameraVideoMediaHandler.hasLocalVideo();
    }

    @Override
    public void startScreenShare(@NonNull ScreenCapturer screenCapturer) throws ActionFailedException {
        Objects.requireNonNull(screenCapturer, "Parameter 'screenCapturer' cannot be null");
        // A capture result other than the granted value returns before any validation, and the
        // caller gets neither an exception nor an event.
        if (screenCapturer.getScreenCaptureIntentResult() != CAPTURE_PERMISSION_GRANTED) {
            return;
        }
        validateRoleMediaAllowed();
        validateMediaActionAllowed();
        validateMediaUpdateStatus();
        // Already sharing returns quietly. A new screen share otherwise builds a fresh handler on
        // the publisher connection.
        if (hasScreenShare()) {
            return;
        }
        addLocalScreenShareVideo(screenCapturer);
    }

    @Override
    public void resetScreenShare() {
        // On Android 14 and later this does nothing. On earlier versions it reapplies the
        // configured screen-share frame rate to an active capture, and does nothing when no share
        // is active.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return;
        }
        if (screenShareVideoMediaHandler == null || !hasScreenShare()) {
            return;
        }
        screenShareVideoMediaHandler.updateScreenCapture(options().getVideoOptions().getScreenShareFrameRate());
    }

    @Override
    public void stopScreenShare() throws ActionFailedException {
        validateRoleMediaAllowed();
        validateMediaActionAllowed();
        validateMediaUpdateStatus();
        if (!hasScreenShare()) {
            return;
        }
        removeLocalScreenShareVideo(VideoRemovalReason.USER_REQUEST);
    }

    @Override
    public boolean hasScreenShare() {
        return screenShareVideoMediaHandler != null && screenShareVideoMediaHandler.hasLocalVideo();
    }

    @Override
    public RTCVideoTrack localCameraTrack() {
        if (cameraVideoMediaHandler != null) {
            return cameraVideoMediaHandler.getLocalVideoTrack();
        }
        return null;
    }

    @Override
    public RTCVideoTrack localScreenShareTrack() {
        if (screenShareVideoMediaHandler != null) {
            return screenShareVideoMediaHandler.getLocalVideoTrack();
        }
        return null;
    }

    @Override
    public @NonNull AudioDeviceManager audioDeviceManager() {
        return defaultAudioDeviceManager;
    }

    @Override
    public @Nullable ApplicationCallEventListener getEventListener() {
        return applicationCallEventListener;
    }

    @Override
    public void setEventListener(@Nullable ApplicationCallEventListener applicationCallEventListener) {
        this.applicationCallEventListener = applicationCallEventListener;
    }

    @Override
    public @Nullable NetworkQualityEventListener getNetworkQualityEventListener() {
        return networkQualityEventListener;
    }

    @Override
    public void setNetworkQualityEventListener(@Nullable NetworkQualityEventListener networkQualityEventListener) {
        this.networkQualityEventListener = networkQualityEventListener;
    }

    @Override
    public void setParticipantNetworkQualityEventListener(
            @Nullable ParticipantNetworkQualityEventListener participantNetworkQualityEventListener
    ) {
        this.participantNetworkQualityEventListener = participantNetworkQualityEventListener;
    }

    @Nullable
    @Override
    public ParticipantNetworkQualityEventListener getParticipantNetworkQualityEventListener() {
        return participantNetworkQualityEventListener;
    }

    @Override
    public void cameraOrientation(@NonNull VideoOptions.CameraOrientation cameraOrientation) {
        Objects.requireNonNull(cameraOrientation, "Parameter 'cameraOrientation' cannot be null");
        // If the orientation is the same, or no camera handler exists, the method returns without
        // storing the new orientation, so a later camera start still uses the old value.
        if (cameraOrientation == localCameraOrientation) {
            return;
        }
        if (cameraVideoMediaHandler == null) {
            return;
        }

        // Stops the filter and the capture, switches the camera, restarts capture with the current
        // frame rate and filter, then reports the new track. Any exception becomes a media error
        // event and leaves localCameraOrientation unchanged.
        try {
            videoFilterCleanup();
            cameraVideoMediaHandler.stopCameraCapture();
            cameraVideoMediaHandler.updateCameraVideo(cameraOrientation);
            cameraVideoMediaHandler.startCameraCapture(
                    options().getVideoOptions().getCameraVideoFrameRate(),
                    videoFilterManager,
                    this::onVideoFilterError
            );
            localCameraOrientation = cameraOrientation;
            invokeListener(ApplicationCallEventListener::onCameraVideoUpdated, new CameraVideoUpdatedEvent(cameraVideoMediaHandler.getLocalVideoTrack()));
        } catch (Exception e) {
            invokeListener(ApplicationCallEventListener::onError, new ErrorEvent(getMediaErrorCode(e.getMessage())));
        }
    }

    @Override
    public @NonNull VideoOptions.CameraOrientation cameraOrientation() {
        return localCameraOrientation;
    }

    @Override
    public void pauseIncomingVideo() throws ActionFailedException {
        // Does nothing once the call is finishing or finished. Only the reconnect check applies
        // here, with no role check, and the request carries no call id.
        if (Boolean.FALSE.equals(callInProgress())) {
            return;
        }
        validateMediaActionAllowed();
        gateway.sendMessage(RequestFactory.pauseIncomingVideo());
    }

    @Override
    public void resumeIncomingVideo() throws ActionFailedException {
        if (Boolean.FALSE.equals(callInProgress())) {
            return;
        }
        validateMediaActionAllowed();
        gateway.sendMessage(RequestFactory.resumeIncomingVideo());
    }

    @Nullable
    @Override
    public DataChannel dataChannel() {
        return dataChannel;
    }

    @Override
    public void hangup() {
        // A second hangup is ignored because the first one sets FINISHING.
        if (Boolean.FALSE.equals(callInProgress())) {
            return;
        }
        callStatus = CallStatus.FINISHING;
        // Clearing the flag and the buffer makes late trickled candidates go to a fresh buffer
        // instead of the connection. Peer connections and media are released only in cleanup,
        // which runs from onRTCHangupEvent.
        hasRemoteDescription = false;
        remoteCandidates = new ArrayList<>();
        gateway.sendMessage(RequestFactory.hangup(callId, "Normal call clearing"));
        eventBus.post(new RTCDisconnectEvent(ErrorCode.NORMAL_HANGUP));
    }

    @Override
    public void audioQualityMode(@NonNull AudioOptions.AudioQualityMode audioQualityMode) {
        Objects.requireNonNull(audioQualityMode, "Parameter 'audioQualityMode' cannot be null");

        // Without an audio connection the method returns before storing the mode, so the previous
        // mode remains. Once the connection exists, the audio observer reapplies the stored mode
        // when the connection reaches CONNECTED.
        if (audioPeerConnection == null || audioPeerConnection.getPeerConnection() == null) {
            return;
        }

        this.audioQualityMode = audioQualityMode;
        List<RtpSender> senders = audioPeerConnection.getPeerConnection().getSenders();
        for (RtpSender sender : senders) {
            // The loop ends at the first sender whose track is not audio, leaving any later
            // senders unchanged.
            if (!Objects.requireNonNull(sender.track()).kind().equals(MediaStreamTrack.AUDIO_TRACK_KIND)) {
                return;
            }
            RtpParameters parameters = sender.getParameters();

            for (RtpParameters.Encoding encoding : parameters.encodings) {
                // Every encoding gets network priority 3 in every mode. AUTO clears both limits,
                // HIGH_QUALITY sets a 64000 floor with no cap, and LOW_DATA sets a 10000 cap and a
                // bitrate priority of 2.0.
                encoding.networkPriority = 3;

                switch (audioQualityMode) {
                    case AUTO:
                        encoding.minBitrateBps = null;
                        encoding.maxBitrateBps = null;
                        break;
                    case HIGH_QUALITY:
                        encoding.minBitrateBps = HIGH_QUALITY_AUDIO_BITRATE;
                        encoding.maxBitrateBps = null;
                        break;
                    case LOW_DATA:
                        encoding.minBitrateBps = null;
                        encoding.maxBitrateBps = LOW_DATA_AUDIO_BITRATE;
                        encoding.bitratePriority = 2.0;
                        break;
                }
            }
            // The edited parameters take effect only when they are written back to the sender.
            sender.setParameters(parameters);
        }
    }

    @Override
    public @NonNull AudioOptions.AudioQualityMode audioQualityMode() {
        return audioQualityMode;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public @Nullable VideoFilter getVideoFilter() {
        return videoFilterManager != null ? videoFilterManager.getVideoFilter() : null;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public void setVideoFilter(@Nullable VideoFilter videoFilter) {
        // Compares by reference. The same filter instance returns early. With no manager present
        // the check is skipped, so clearing an absent filter still restarts an active camera.
        if (videoFilterManager != null && videoFilterManager.getVideoFilter() == videoFilter) {
            return;
        }

        DefaultVideoFilterManager previousFilter = videoFilterManager;
        // The manager is swapped before the restart so startCameraCapture gets the new one. With
        // the camera off, the new manager is only stored and is used the next time the camera
        // starts.
        videoFilterManager = videoFilter != null ? new DefaultVideoFilterManager(videoFilter) : null;

        if (cameraVideoMediaHandler != null && hasCameraVideo()) {
            try {
                // The old filter is stopped before capture restarts without it; any exception
                // becomes a media error event.
                if (previousFilter != null) {
                    previousFilter.stop();
                }
                cameraVideoMediaHandler.stopCameraCapture();
                cameraVideoMediaHandler.updateCameraVideo(localCameraOrientation);
                cameraVideoMediaHandler.startCameraCapture(
                        options().getVideoOptions().getCameraVideoFrameRate(),
                        videoFilterManager,
                        this::onVideoFilterError
                );
                invokeListener(ApplicationCallEventListener::onCameraVideoUpdated, new CameraVideoUpdatedEvent(cameraVideoMediaHandler.getLocalVideoTrack()));
            } catch (Exception e) {
                invokeListener(ApplicationCallEventListener::onError, new ErrorEvent(getMediaErrorCode(e.getMessage())));
            }
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public void clearVideoFilter() {
        setVideoFilter(null);
    }

    @Override
    public @NonNull RecordingState getRecordingState() {
        return recordingState;
    }

    // Implemented by subclasses to negotiate the call
    protected abstract void negotiateCall(ApplicationCallOptions options);

    /**
     * Raises the network priority of the video senders on the video publisher peer connection.
     */
    public void configureVideoPublishing() {
        if (this.videoPublisherPeerConnection == null || this.videoPublisherPeerConnection.getPeerConnection() == null) {
            return;
        }

        List<RtpSender> senders = this.videoPublisherPeerConnection.getPeerConnection().getSenders();
        for (RtpSender sender : senders) {
            // Returns at the first sender that is not video, so later senders are left unchanged.
            if (!Objects.requireNonNull(sender.track()).kind().equals(MediaStreamTrack.VIDEO_TRACK_KIND)) {
                return;
            }

            RtpParameters parameters = sender.getParameters();
            // Senders without encodings are skipped. Only the first encoding's priority changes;
            // any other encodings keep their priority.
            if (parameters.encodings.isEmpty()) {
                continue;
            }

            parameters.encodings.get(0).networkPriority = 3;
            sender.setParameters(parameters);
        }
    }

    protected void createDataChannel() {
        // Builds the channel at most once and only when enabled. The participant lookup and the
        // joined-state supplier read this call's live state. The listener passed is the value at
        // this moment, and later setEventListener calls only change this class's field.
        if (options().isDataChannel() && dataChannel == null) {
            dataChannel = new DefaultDataChannel(
                    gateway,
                    eventBus,
                    currentParticipantIdentity,
                    conferenceParticipants::get,
                    () -> joinedDialog || joinedConference,
                    applicationCallEventListener
            );
        }
    }

    private Boolean callInProgress() {
        // Only FINISHING and FINISHED count as over, so INITIALIZED and RINGING calls can still be
        // hung up.
        return callStatus != CallStatus.FINISHING && callStatus != CallStatus.FINISHED;
    }

    private void onNetworkQualityStatisticsChanged(NetworkQualityStatistics networkQualityStatistics, CurrentMediaStats currentMediaStats) {
        // Every sample goes into the monitor. The listener and the server are told only when the
        // local quality changed while the call is ESTABLISHED and a listener is set; with no
        // listener, no server message is sent either.
        this.networkQualityMonitor.observe(networkQualityStatistics);
        if (this.networkQualityMonitor.localNetworkChanged() && callStatus == CallStatus.ESTABLISHED && networkQualityEventListener != null) {
            NetworkQualityStatistics currentQualityStatistics = this.networkQualityMonitor.current();
            // The MOS from the monitor's current statistics is written into the stats handed to
            // the listener.
            currentMediaStats.setMos(currentQualityStatistics.mos());
            NetworkQualityChangedEvent networkQualityChangedEvent =
                    new NetworkQualityChangedEvent(currentQualityStatistics.networkQuality(), currentMediaStats);
            networkQualityEventListener.onNetworkQualityChanged(networkQualityChangedEvent);
            gateway.sendMessage(RequestFactory.sendNetworkQualityChangedMessage(callId, currentQualityStatistics.networkQuality()));
        }
    }

    protected void createAudioPeerConnection() {
        // Built once and reused by later calls. The tag uses the conference id if set, else the
        // dialog id, else null.
        if (this.audioPeerConnection == null) {
            this.audioPeerConnection = MonitoredPeerConnection.create(
                    peerConnectionFactory,
                    gateway,
                    peerConnectionAudioObserver(),
                    callId,
                    PeerConnectionTag.AUDIO,
                    conferenceId != null ? conferenceId : dialogId,
                    MediaType.AUDIO
            );
        }
        // The stats callback is registered on every call, also when the connection already
        // existed.
        audioPeerConnection.getMonitor().onNetworkQualityStatistics(this::onNetworkQualityStatisticsChanged);
    }

    protected void createVideoPublisherPeerConnection() {
        // Built only when absent. Migration paths null it first, so calling this again after
        // cleanup yields a new connection.
        if (this.videoPublisherPeerConnection == null) {
            this.videoPublisherPeerConnection = MonitoredPeerConnection.create(
                    peerConnectionFactory,
                    gateway,
                    publisherPeerConnectionVideoObserver(),
                    callId,
                    PeerConnectionTag.VIDEO_PUBLISHER,
                    conferenceId != null ? conferenceId : dialogId,
                    MediaType.VIDEO
            );

        }
    }

    protected void createVideoSubscriberPeerConnection() {
        if (this.videoSubscriberPeerConnection == null) {
            this.videoSubscriberPeerConnection = MonitoredPeerConnection.create(
                    peerConnectionFactory,
                    gateway,
                    subscriberPeerConnectionVideoObserver(),
                    callId,
                    PeerConnectionTag.VIDEO_SUBSCRIBER,
                    conferenceId != null ? conferenceId : dialogId,
                    MediaType.VIDEO
            );

        }
    }

    private PeerConnection.Observer peerConnectionAudioObserver() {
        return new PeerConnectionObserver(iceCandidate -> {
            // Audio candidates go out with action "ice_candidate" and no type.
            // onRTCIceCandidateEvent turns each one into a gateway request, or into a
            // last-candidate request when the candidate is null.
            eventBus.post(new RTCIceCandidateEvent(iceCandidate, "ice_candidate", null));
        },
        eventBus) {

            @Override
            public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
                super.onConnectionChange(newState);
                // Reapplies the stored audio quality mode once the connection reaches CONNECTED. A
                // failure is logged and does not end the call.
                if (newState.equals(PeerConnection.PeerConnectionState.CONNECTED)) {
                    try {
                        audioQualityMode(audioQualityMode);
                    } catch (Exception e) {
                        LOGGER.error(String.format("Enabling audio %s mode failed: %s", audioQualityMode, e.getMessage()));
                    }
                }
            }
        };
    }

    private PeerConnection.Observer publisherPeerConnectionVideoObserver() {
        return new PeerConnectionObserver(
                iceCandidate -> {
                    // The action is chosen each time a candidate fires, so a publisher built
                    // before joining a conference labels its later candidates for the conference.
                    String action = !joinedConference && !joinedDialog ? "ice_candidate_video_call" : "ice_candidate_video_conference";
                    eventBus.post(new RTCIceCandidateEvent(iceCandidate, action, "publisher"));
                },
                eventBus,
                true,
                "publisher"
        ) {
            @Override
            public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
                super.onConnectionChange(newState);
                if (newState.equals(PeerConnection.PeerConnectionState.FAILED)) {
                }
                if (newState.equals(PeerConnection.PeerConnectionState.CONNECTED)) {
                    // Sender priorities are raised only once the publisher is connected.
                    configureVideoPublishing();
                }
            }
        };
    }

    private PeerConnection.Observer subscriberPeerConnectionVideoObserver() {
        return new PeerConnectionObserver(
                iceCandidate -> eventBus.post(new RTCIceCandidateEvent(iceCandidate, "ice_candidate_video_conference", "subscriber")),
                transceiver -> Runner.runOnBackendThread(() -> {
                    String mid = transceiver.getMid();
                    MediaStreamTrack mediaStreamTrack = transceiver.getReceiver().track();
                    RTCVideoTrack videoTrack = new RTCVideoTrack((VideoTrack) mediaStreamTrack);
                    ParticipantStream participantStream = participantStreams.get(mid);
                    if (participantStream != null) {
                        addRemoteVideo(videoTrack, participantStream);
                    }
                }),
                eventBus,
                true,
                "subscriber");
    }

    private void setRemoteDescription(SessionDescription sessionDescription) {
        // The null check runs on the backend thread, when the work actually runs, not at the time
        // of the call.
        Runner.runOnBackendThread(() -> {
            if (audioPeerConnection == null) {
                LOGGER.error("[APPLICATION CALL] Cannot set remote description. Audio peer connection does not exist.");
                return;
            }
            audioPeerConnection.getPeerConnection().setRemoteDescription(new DefaultSdpObserver() {
                @Override
                public void onSetSuccess() {
                    // Buffered audio candidates are added only after the remote description
                    // succeeds. A failure ends the call and also sends a hangup to the server.
                    setRemoteCandidates();
                }
                @Override
                public void onSetFailure(String error) {
                    LOGGER.error(String.format("[APPLICATION CALL] Failed to set remote description on audio peer connection. %s", error));
                    handleCallFlowError(error, true);
                }
            }, sessionDescription);
        });
    }

    private void setVideoPublisherRemoteDescription(SessionDescription sessionDescription) {
        Runner.runOnBackendThread(() -> {
            if (videoPublisherPeerConnection == null) {
                LOGGER.error("[APPLICATION CALL] Cannot set remote description. Video publisher peer connection does not exist.");
                return;
            }
            videoPublisherPeerConnection.getPeerConnection().setRemoteDescription(new DefaultSdpObserver() {

                @Override
                public void onSetSuccess() {
                    // MEDIA_PENDING lets new media requests through, and it makes a later removal
                    // close the publisher locally at once.
                    mediaUpdateStatus = MediaUpdateStatus.MEDIA_PENDING;
                }

                @Override
                public void onSetFailure(String error) {
                    LOGGER.error(String.format("[APPLICATION CALL] Failed to set remote description on video publisher peer connection. %s", error));
                    // A failure closes the publisher and releases the local camera and screen
                    // share, then reports an unknown error.
                    handlePublishVideoFlowError(error);
                }
            }, sessionDescription);
        });
    }

    private void setVideoSubscriberRemoteDescriptionAndCreateAnswer(SessionDescription sessionDescription) {
        // Chain: apply the remote offer, create an answer, set it as local, then send it through
        // startVideoConference. Each async step checks the field again, because a cleanup can null
        // it between callbacks. Any failure closes only the subscriber connection and reports an
        // error.
        Runner.runOnBackendThread(() -> {
            if (videoSubscriberPeerConnection == null) {
                LOGGER.error("[APPLICATION CALL] Cannot set remote description. Video subscriber peer connection does not exist.");
                return;
            }
            videoSubscriberPeerConnection.getPeerConnection().setRemoteDescription(new DefaultSdpObserver() {
                @Override
                public void onSetSuccess() {
                    if (videoSubscriberPeerConnection == null) {
                        LOGGER.error("[APPLICATION CALL] Cannot create answer. Video subscriber peer connection does not exist.");
                        return;
                    }
                    videoSubscriberPeerConnection.getPeerConnection().createAnswer(new DefaultSdpObserver() {
                        @Override
                        public void onCreateSuccess(SessionDescription sessionDescription) {
                            if (videoSubscriberPeerConnection == null) {
                                LOGGER.error("[APPLICATION CALL] Cannot set local description. Video subscriber peer connection does not exist.");
                                return;
                            }
                            videoSubscriberPeerConnection.getPeerConnection().setLocalDescription(new DefaultSdpObserver() {
                                @Override
                                public void onSetSuccess() {
                                    if (videoSubscriberPeerConnection == null) {
                                        LOGGER.error("[APPLICATION CALL] Video subscriber peer connection does not exist. Cancelling call start!");
                                        return;
                                    }
                                    // The SDP sent is the answer from onCreateSuccess: its
                                    // parameter hides the method's offer parameter of the same
                                    // name.
                                    gateway.sendMessage(RequestFactory.startVideoConference(callId, null, sessionDescription.description, SessionDescription.Type.ANSWER));
                                }
                                @Override
                                public void onSetFailure(String error) {
                                    LOGGER.error(String.format("[APPLICATION CALL] Failed to set local description on video subscriber peer connection. %s", error));
                                    handleSubscribeVideoFlowError(error);
                                }
                            }, sessionDescription);
                        }

                        @Override
                        public void onCreateFailure(String error) {
                            LOGGER.error(String.format("[APPLICATION CALL] Failed to create local answer on video subscriber peer connection. %s", error));
                            handleSubscribeVideoFlowError(error);
                        }
                    }, new MediaConstraints());
                }

                @Override
                public void onSetFailure(String error) {
                    LOGGER.error(String.format("[APPLICATION CALL] Failed to set remote description on video subscriber peer connection. %s", error));
                    handleSubscribeVideoFlowError(error);
                }
            }, sessionDescription);
        });
    }

    private void addLocalCameraVideo() {
        createLocalVideoStream();
        // The camera starts first, then an offer is made, in conference mode when a conference or
        // dialog is joined.
        negotiateVideoPublisher(joinedConference || joinedDialog);
    }

    private void addLocalScreenShareVideo(ScreenCapturer screenCapturer) throws ActionFailedException {
        // ADDING_VIDEO is set first, so media requests made during setup are refused.
        mediaUpdateStatus = MediaUpdateStatus.ADDING_VIDEO;
        if (videoPublisherPeerConnection == null) {
            createVideoPublisherPeerConnection();
        }
        // Each share builds a new handler bound to the current publisher connection, which is
        // created here if there is none.
        screenShareVideoMediaHandler = new ScreenShareVideoMediaHandler(peerConnectionFactory, videoPublisherPeerConnection.getPeerConnection(), context);
        screenShareVideoMediaHandler.enableScreenShare(screenCapturer, new MediaProjection.Callback() {
            @Override
            public void onCapturedContentResize(int width, int height) {
                LOGGER.info("[APPLICATION CALL] Capturing content resized.");
                // A resize reapplies the new width and height with the configured frame rate.
                screenShareVideoMediaHandler.updateScreenCapture(width, height, options().getVideoOptions().getScreenShareFrameRate());
            }

            @Override
            public void onStop() {
                LOGGER.info("[APPLICATION CALL] User revoked permission to capture the screen.");
                // Revoked permission goes through stopScreenShare and its checks. If another media
                // update is running, or the call is reconnecting, the stop is only logged and
                // sharing is left as it is.
                try {
                    stopScreenShare();
                } catch (ActionFailedException e) {
                    LOGGER.error("[APPLICATION CALL] User media already updating.");
                }
            }
        });

        try {
            screenShareVideoMediaHandler.startScreenCapture(options().getVideoOptions().getScreenShareFrameRate());
        } catch (Exception e) {
            LOGGER.error(String.format("[APPLICATION CALL] Error starting screen capture: %s", e.getMessage()));
            // On failure the handler is released, and the publisher is closed only when no camera
            // still uses it. The status returns to IDLE and the error is thrown as MEDIA_ERROR.
            screenShareVideoCleanup();
            if (!hasCameraVideo()) {
                videoPublisherPeerConnection.close();
                videoPublisherPeerConnection = null;
            }
            mediaUpdateStatus = MediaUpdateStatus.IDLE;
            throw new ActionFailedException(ErrorCode.MEDIA_ERROR, e);
        }

        // Negotiation starts before the listener hears of the new track; the event carries the
        // track as it exists right after the offer was started.
        negotiateVideoPublisher(joinedConference || joinedDialog);
        invokeListener(ApplicationCallEventListener::onScreenShareAdded, new ScreenShareAddedEvent(screenShareVideoMediaHandler.getLocalVideoTrack()));
    }

    private void migrateLocalVideos() {
        // Used after the publisher was closed with isMigration true: the handlers still hold their
        // tracks, so a new connection is built and each active track is reattached to it.
        // Negotiation is left to the caller. onRTCJoinedVideoConferenceEvent negotiates right
        // after this; handleDialogCleanup and leaving a conference do not.
        mediaUpdateStatus = MediaUpdateStatus.ADDING_VIDEO;
        createVideoPublisherPeerConnection();
        if (cameraVideoMediaHandler != null && videoPublisherPeerConnection != null && hasCameraVideo()) {
            cameraVideoMediaHandler.updatePeerConnection(videoPublisherPeerConnection.getPeerConnection());
            cameraVideoMediaHandler.migrateCameraVideo();
        }
        if (screenShareVideoMediaHandler != null && videoPublisherPeerConnection != null && hasScreenShare()) {
            screenShareVideoMediaHandler.updatePeerConnection(videoPublisherPeerConnection.getPeerConnection());
            screenShareVideoMediaHandler.migrateScreenShare();
        }
    }

    private void removeLocalCameraVideo(VideoRemovalReason reason) {
        if (cameraVideoMediaHandler == null) {
            return;
        }
        // Without a transceiver nothing happens and the status is unchanged.
        RtpTransceiver transceiver = cameraVideoMediaHandler.getVideoRtpTransceiver();
        if (transceiver == null) {
            return;
        }

        // The status before this removal decides below whether the publisher closes right away.
        final MediaUpdateStatus previousMediaUpdateStatus = mediaUpdateStatus;
        mediaUpdateStatus = MediaUpdateStatus.REMOVING_VIDEO;
        Runner.runOnBackendThread(() -> {
            try {
                cameraVideoCleanup();
                // If this was the last local video, the server is told to unpublish. If the remote
                // answer was already applied (MEDIA_PENDING), the publisher is also closed here;
                // otherwise it stays until an unpublished or publish-error handler cleans it up. A
                // remaining screen share is offered again on its own.
                if (!hasScreenShare()) {
                    gateway.sendMessage(RequestFactory.unpublishVideo(callId, joinedConference || joinedDialog));
                    if (previousMediaUpdateStatus == MediaUpdateStatus.MEDIA_PENDING) {
                        videoPublisherCleanup(false);
                    }
                } else {
                    mediaUpdateStatus = MediaUpdateStatus.MEDIA_PENDING;
                    negotiateVideoPublisher(joinedConference || joinedDialog);
                }
                invokeListener(ApplicationCallEventListener::onCameraVideoRemoved, new CameraVideoRemovedEvent(reason));
            } catch (Exception e) {
                // A failure resets the status to IDLE and reports an unknown error carrying the
                // exception message.
                LOGGER.error(String.format("Error stopping VideoCapturer: %s", e.getMessage()));
                mediaUpdateStatus = MediaUpdateStatus.IDLE;
                invokeListener(ApplicationCallEventListener::onError, new ErrorEvent(getUnknownErrorCode(e.getLocalizedMessage())));
            }
        });
    }

    private void removeLocalScreenShareVideo(VideoRemovalReason reason) {
        if (screenShareVideoMediaHandler == null) {
            return;
        }
        RtpTransceiver transceiver = screenShareVideoMediaHandler.getVideoRtpTransceiver();
        if (transceiver == null) {
            return;
        }

        final MediaUpdateStatus previousMediaUpdateStatus = mediaUpdateStatus;
        mediaUpdateStatus = MediaUpdateStatus.REMOVING_VIDEO;
        // Same steps as camera removal, but without exception handling.
        Runner.runOnBackendThread(() -> {
            screenShareVideoCleanup();
            if (!hasCameraVideo()) {
                gateway.sendMessage(RequestFactory.unpublishVideo(callId, joinedConference || joinedDialog));
                if (previousMediaUpdateStatus == MediaUpdateStatus.MEDIA_PENDING) {
                    videoPublisherCleanup(false);
                }
            } else {
                mediaUpdateStatus = MediaUpdateStatus.MEDIA_PENDING;
                negotiateVideoPublisher(joinedConference || joinedDialog);
            }
            invokeListener(ApplicationCallEventListener::onScreenShareRemoved, new ScreenShareRemovedEvent(reason));
        });
    }

    private void negotiateVideoPublisher(boolean isConference) {
        if (videoPublisherPeerConnection == null) {
            LOGGER.error("[APPLICATION CALL] Cannot create offer. Video publisher peer connection does not exist.");
            return;
        }
        videoPublisherPeerConnection.getPeerConnection().createOffer(new DefaultSdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                // The SDP is changed for simulcast before it is set as local and sent, so the
                // connection and the server see the same text.
                String modifiedSdp = SdpUtil.mungeForSimulcast(sessionDescription.description);
                SessionDescription simulcastSdp = new SessionDescription(sessionDescription.type, modifiedSdp);
                if (videoPublisherPeerConnection == null) {
                    LOGGER.error("[APPLICATION CALL] Cannot set local description. Video publisher peer connection does not exist.");
                    return;
                }
                videoPublisherPeerConnection.getPeerConnection().setLocalDescription(new DefaultSdpObserver() {
                    @Override
                    public void onSetSuccess() {
                        if (videoPublisherPeerConnection == null) {
                            LOGGER.error("[APPLICATION CALL] Video publisher peer connection does not exist. Cancelling negotiation.");
                            return;
                        }
                        // Labels are gathered when the local description is set, so they list the
                        // tracks active at that moment.
                        List<MidLabel> labels = getMidLabels();
                        gateway.sendMessage(RequestFactory.publishVideo(callId, simulcastSdp.description, labels.toArray(new MidLabel[0]), SessionDescription.Type.OFFER, isConference));
                    }

                    @Override
                    public void onSetFailure(String error) {
                        LOGGER.error(String.format("[APPLICATION CALL] Failed to set local description on video publisher peer connection. %s", error));
                        handlePublishVideoFlowError(error);
                    }
                }, simulcastSdp);
            }

            @Override
            public void onCreateFailure(String error) {
                LOGGER.error(String.format("[APPLICATION CALL] Failed to set local offer on video publisher peer connection. %s", error));
                handlePublishVideoFlowError(error);
            }
        }, new MediaConstraints());
    }

    private List<MidLabel> getMidLabels() {
        // Example: a camera on mid "0" and a screen share on mid "1" give [("0", CAMERA), ("1",
        // SCREENSHARE)]. With neither active the list is empty.
        List<MidLabel> labels = new ArrayList<>();
        if (cameraVideoMediaHandler != null && hasCameraVideo()) {
            LocalMedia localVideo = cameraVideoMediaHandler.getLocalVideo();
            if (localVideo != null) {
                labels.add(new MidLabel(localVideo.getTransceiver().getMid(), VideoType.CAMERA));
            }
        }
        if (screenShareVideoMediaHandler != null && hasScreenShare()) {
            LocalMedia localVideo = screenShareVideoMediaHandler.getLocalVideo();
            if (localVideo != null) {
                labels.add(new MidLabel(localVideo.getTransceiver().getMid(), VideoType.SCREENSHARE));
            }
        }
        return labels;
    }

    protected void createLocalAudioStream(ApplicationCallOptions options) {
        // Makes sure the audio connection exists, then replaces the handler, disabling the old one
        // first so its track is released.
        createAudioPeerConnection();
        if (audioMediaHandler != null) {
            audioMediaHandler.disableAudio();
        }
        if (audioPeerConnection != null) {
            audioMediaHandler = new AudioMediaHandler(audioPeerConnection.getPeerConnection(), peerConnectionFactory);
        }
        audioMediaHandler.createAudio(options.isAudio());
        // When the call starts with audio off and talk-while-muted detection is enabled, the
        // energy monitor starts here, as muteInternal does on mute.
        if (!options().isAudio()
                && options().getAudioOptions().isDetectTalkingWhileMuted()
                && audioEnergyMonitor != null) {
            audioEnergyMonitor.start();
        }
    }

    /**
     * Creates the local offer (or answer) of the audio connection, sets it and sends the request
     * built from its SDP. Failures end the call; sendHangup also tells the server.
     */
    protected void sendLocalAudioDescription(boolean offer, boolean sendHangup, Function<String, String> request) {
        SdpObserver observer = new DefaultSdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription description) {
                if (audioPeerConnection == null) {
                    LOGGER.error("[APPLICATION CALL] Cannot set local description. Audio peer connection does not exist.");
                    return;
                }
                audioPeerConnection.getPeerConnection().setLocalDescription(new DefaultSdpObserver() {
                    @Override
                    public void onSetSuccess() {
                        // The caller's function builds the request from the local SDP;
                        // renegotiateAudio, for instance, wraps it in a reconnect request.
                        gateway.sendMessage(request.apply(description.description));
                    }

                    @Override
                    public void onSetFailure(String error) {
                        LOGGER.error(String.format("[APPLICATION CALL] Failed to set local description on audio peer connection. %s", error));
                        handleCallFlowError(error, sendHangup);
                    }
                }, description);
            }

            @Override
            public void onCreateFailure(String error) {
                LOGGER.error(String.format("[APPLICATION CALL] Failed to create %s on audio peer connection. %s", offer ? "offer" : "answer", error));
                handleCallFlowError(error, sendHangup);
            }
        };
        // Callers must create the audio connection before this; it is used here without a null
        // check.
        if (offer) {
            audioPeerConnection.getPeerConnection().createOffer(observer, new MediaConstraints());
        } else {
            audioPeerConnection.getPeerConnection().createAnswer(observer, new MediaConstraints());
        }
    }

    protected void createLocalVideoStream() {
        // ADDING_VIDEO is set before the handler is built. Each call replaces
        // cameraVideoMediaHandler, and the listener gets the track before any negotiation.
        mediaUpdateStatus = MediaUpdateStatus.ADDING_VIDEO;
        if (videoPublisherPeerConnection == null) {
            createVideoPublisherPeerConnection();
        }
        cameraVideoMediaHandler = new CameraVideoMediaHandler(peerConnectionFactory, this.videoPublisherPeerConnection.getPeerConnection(), context);
        cameraVideoMediaHandler.enableCameraVideo(localCameraOrientation);

        cameraVideoMediaHandler.startCameraCapture(
                options().getVideoOptions().getCameraVideoFrameRate(),
                videoFilterManager,
                this::onVideoFilterError
        );

        invokeListener(ApplicationCallEventListener::onCameraVideoAdded, new CameraVideoAddedEvent(cameraVideoMediaHandler.getLocalVideoTrack()));
    }

    private void onVideoFilterError(VideoFilterException exception) {
        // The filter is cleared first; on Q and later that restarts an active camera without a
        // filter. Then a media error is reported.
        LOGGER.error(exception.getMessage());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            clearVideoFilter();
        }
        invokeListener(
                ApplicationCallEventListener::onError,
                new ErrorEvent(getMediaErrorCode("An error occurred while initializing the video filter."))
        );
    }

    private void updateMonitorConferenceId(String id) {
        // Pushes the id to every existing monitor, and null on leaving, so later statistics carry
        // the current conference or dialog.
        if (audioPeerConnection != null) {
            audioPeerConnection.getMonitor().setConferenceId(id);
        }
        if (videoPublisherPeerConnection != null) {
            videoPublisherPeerConnection.getMonitor().setConferenceId(id);
        }
        if (videoSubscriberPeerConnection != null) {
            videoSubscriberPeerConnection.getMonitor().setConferenceId(id);
        }
    }

    protected void setRemoteCandidates() {
        // The flag is set before the flush, so candidates that arrive later skip the buffer.
        hasRemoteDescription = true;
        if (!remoteCandidates.isEmpty()) {
            for (IceCandidate remoteCandidate : remoteCandidates) {
                addIceCandidate(remoteCandidate);
            }
            remoteCandidates.clear();
        }
    }

    private void addIceCandidate(IceCandidate candidate) {
        try {
            // Candidates go to the audio connection only. A failure is logged as a warning and the
            // candidate is lost.
            if (audioPeerConnection != null) {
                audioPeerConnection.getPeerConnection().addIceCandidate(candidate);
            }
        } catch (Exception e) {
            LOGGER.warn(String.format("[APPLICATION CALL] Could not addIceCandidate: %s", e.getMessage()));
        }
    }

    private void videoPublisherCleanup(boolean isMigration) {
        // With isMigration true the camera and screen-share handlers keep their tracks and only
        // the connection closes, for migrateLocalVideos. With false the media is released too, and
        // an exception from camera cleanup is only logged so the screen share and the connection
        // are still released.
        if (!isMigration) {
            try {
                cameraVideoCleanup();
            } catch (Exception e) {
                LOGGER.info(String.format("[APPLICATION CALL] Exception during video publisher cleanup %s", e.getMessage()));
            }
            screenShareVideoCleanup();
        }

        if (videoPublisherPeerConnection != null) {
            videoPublisherPeerConnection.close();
            videoPublisherPeerConnection = null;
        }
        // Both modes end at IDLE, so a removal or migration in progress is no longer blocking new
        // requests.
        mediaUpdateStatus = MediaUpdateStatus.IDLE;
    }

    private void videoSubscriberCleanup() {
        if (videoSubscriberPeerConnection != null) {
            videoSubscriberPeerConnection.close();
            videoSubscriberPeerConnection = null;
        }
    }

    private void audioEnergyMonitorCleanup() {
        if (audioEnergyMonitor != null) {
            audioEnergyMonitor.destroy();
            audioEnergyMonitor = null;
        }
    }

    private void videoFilterCleanup() {
        if (videoFilterManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            videoFilterManager.stop();
        }
    }

    private void cameraVideoCleanup() throws InterruptedException {
        if (cameraVideoMediaHandler != null) {
            // The filter stops before capture stops, then the camera is disabled and the handler
            // dropped.
            videoFilterCleanup();
            cameraVideoMediaHandler.stopCameraCapture();
            cameraVideoMediaHandler.disableCameraVideo();
            cameraVideoMediaHandler = null;
        }
    }

    private void screenShareVideoCleanup() {
        if (screenShareVideoMediaHandler != null) {
            screenShareVideoMediaHandler.stopScreenShareCapture();
            screenShareVideoMediaHandler.disableScreenShare();
            screenShareVideoMediaHandler = null;
        }
    }

    private void dataChannelCleanup(boolean isMigration) {
        if (dataChannel != null) {
            // Passes isMigration on to destroy. The object stays in dataChannel afterwards.
            dataChannel.destroy(isMigration);
        }
    }

    private void cleanup(ErrorCode errorCode) {
        // FINISHED is set first, so emitEstablishedEvent and callInProgress treat the call as
        // over. Unregistering from the bus stops further events reaching this object.
        callStatus = CallStatus.FINISHED;
        callDuration.setCallEnded();
        callFlowManager.afterFinished();
        eventBus.unregister(this);
        Logger.unsubscribe();

        if (audioMediaHandler != null) {
            audioMediaHandler.disableAudio();
            audioMediaHandler = null;
        }

        TotalMediaStats totalMediaStats = null;
        if (audioPeerConnection != null) {
            // The audio connection's totals come back from close and go into the hangup event;
            // without an audio connection they stay null.
            totalMediaStats = audioPeerConnection.close();
            audioPeerConnection = null;
        }
        participantsCleanup();
        dataChannelCleanup(false);
        videoPublisherCleanup(false);
        videoSubscriberCleanup();
        audioEnergyMonitorCleanup();

        // The listener is told after every connection and media source has been released; the
        // factory is disposed only after that, and the device manager is stopped last.
        invokeListener(ApplicationCallEventListener::onHangup, new CallHangupEvent(errorCode, totalMediaStats));
        peerConnectionFactory.dispose();
        defaultAudioDeviceManager.stop();
    }

    private void participantsCleanup() {
        this.participantVideos.clear();
        this.conferenceParticipants.clear();
        this.participantStreams.clear();
    }

    private void validateMediaUpdateStatus() throws ActionFailedException {
        // Only IDLE and MEDIA_PENDING pass; any other status, such as ADDING_VIDEO or
        // REMOVING_VIDEO, throws MEDIA_ERROR.
        if (mediaUpdateStatus != MediaUpdateStatus.IDLE && mediaUpdateStatus != MediaUpdateStatus.MEDIA_PENDING) {
            throw new ActionFailedException(ErrorCode.MEDIA_ERROR);
        }
    }

    private void validateMediaActionAllowed() throws ActionFailedException {
        if (reconnecting) {
            throw new ActionFailedException(new ErrorCode(10103, "MEDIA_ERROR", "Call is reconnecting, action not allowed!"));
        }
    }

    private void validateRoleMediaAllowed() throws ActionFailedException {
        // Applies only inside a conference, so dialogs and plain calls skip the role check.
        if (joinedConference && !isRoleMediaAllowed()) {
            throw new ActionFailedException(new ErrorCode(10103, "MEDIA_ERROR", "Action not allowed for current role!"));
        }
    }

    private boolean isRoleMediaAllowed() {
        // An unknown local participant, or one with no role, counts as allowed. Otherwise only
        // DEFAULT and ADVISOR roles may send media.
        Participant participant = conferenceParticipants.get(currentParticipantIdentity);
        if (participant != null && participant.getRole() != null) {
            RoleType roleType = participant.getRole().getType();
            return roleType == RoleType.DEFAULT || roleType == RoleType.ADVISOR;
        }
        return true;
    }

    private void fillParticipantsForParticipantStreams(Map<String, ParticipantStream> participantStreams) {
        // Replaces the participant in each stream with the stored object for the same identifier.
        // If that identifier is not stored, the stream's participant becomes null.
        for (ParticipantStream participantStream : participantStreams.values()) {
            String identifier = participantStream.getParticipant().getEndpoint().identifier();
            Participant participant = conferenceParticipants.get(identifier);
            participantStream.setParticipant(participant);
        }
    }

    private void removeNonExistingStreams(Map<String, ParticipantStream> updatedParticipantStreams) {
        // Each mid missing from the new map has its remote track removed by type, with a listener
        // event, before the caller swaps in the new map.
        for (String mid : this.participantStreams.keySet()) {
            if (!updatedParticipantStreams.containsKey(mid)) {
                ParticipantStream participantStream = this.participantStreams.get(mid);
                if (participantStream != null) {
                    Participant participant = participantStream.getParticipant();
                    if (isCameraVideo(participantStream)) {
                        removeCameraVideo(participant);
                    } else if (isScreenShare(participantStream)) {
                        removeScreenShare(participant);
                    }
                }
            }
        }
    }
    private boolean isCameraVideo(ParticipantStream participantStream) {
        return participantStream.getType().equals(VideoType.CAMERA);
    }

    private boolean isScreenShare(ParticipantStream participantStream) {
        return participantStream.getType().equals(VideoType.SCREENSHARE);
    }

    private void removeCameraVideo(Participant participant) {
        String identity = participant.getEndpoint().identifier();
        RemoteVideo remoteVideo = this.participantVideos.get(identity);
        if (remoteVideo != null) {
            remoteVideo.setCamera(null);
            this.removeUserIfNeeded(remoteVideo, identity);
        }
        // The listener is told even when no video was stored for the participant.
        invokeListener(ApplicationCallEventListener::onParticipantCameraVideoRemoved, new ParticipantCameraVideoRemovedEvent(participant));
    }

    private void removeScreenShare(Participant participant) {
        String identity = participant.getEndpoint().identifier();
        RemoteVideo remoteVideo = this.participantVideos.get(identity);
        if (remoteVideo != null) {
            remoteVideo.setScreenShare(null);
            this.removeUserIfNeeded(remoteVideo, identity);
        }
        invokeListener(ApplicationCallEventListener::onParticipantScreenShareRemoved, new ParticipantScreenShareRemovedEvent(participant));
    }

    private void removeUserIfNeeded(RemoteVideo remoteVideo, String identity) {
        if (remoteVideo.getScreenShare() == null && remoteVideo.getCamera() == null) {
            this.participantVideos.remove(identity);
        }
    }

    private void addRemoteVideo(RTCVideoTrack videoTrack, ParticipantStream participantStream) {
        Participant participant = participantStream.getParticipant();
        // Looks up the participant's entry by identity, then fills the matching slot of it or
        // creates a new entry.
        RemoteVideo remoteVideo = this.participantVideos.get(participant.getEndpoint().identifier());
        if (isCameraVideo(participantStream)) {
            addCameraVideo(videoTrack, participant, remoteVideo);
        } else if (isScreenShare(participantStream)) {
            addScreenShare(videoTrack, participant, remoteVideo);
        }
    }

    private void addCameraVideo(RTCVideoTrack videoTrack, Participant participant, RemoteVideo remoteVideo) {
        if (remoteVideo == null) {
            participantVideos.put(participant.getEndpoint().identifier(), new RemoteVideo(videoTrack, null));
        } else {
            remoteVideo.setCamera(videoTrack);
        }
        invokeListener(ApplicationCallEventListener::onParticipantCameraVideoAdded, new ParticipantCameraVideoAddedEvent(participant, videoTrack));
    }

    private void addScreenShare(RTCVideoTrack videoTrack, Participant participant, RemoteVideo remoteVideo) {
        if (remoteVideo == null) {
            participantVideos.put(participant.getEndpoint().identifier(), new RemoteVideo(null, videoTrack));
        } else {
            remoteVideo.setScreenShare(videoTrack);
        }
        // A remote screen share stops the local one with ACTIVE_PRESENTER_CHANGED, so only one
        // share is shown at a time.
        if (hasScreenShare()) {
            removeLocalScreenShareVideo(VideoRemovalReason.ACTIVE_PRESENTER_CHANGED);
        }
        invokeListener(ApplicationCallEventListener::onParticipantScreenShareAdded, new ParticipantScreenShareAddedEvent(participant, videoTrack));
    }

    protected void handleCallFlowError(String description, boolean sendHangup) {
        // Optionally tells the server to hang up, then posts a disconnect event with error id
        // 10310 and the failure text.
        if (sendHangup) {
            gateway.sendMessage(RequestFactory.hangup(callId, description));
        }
        eventBus.post(new RTCDisconnectEvent(getUnknownErrorCode(description)));
    }

    protected ErrorCode getUnknownErrorCode(String description) {
        return new ErrorCode(10310, "UNKNOWN", description);
    }

    protected ErrorCode getMediaErrorCode(String message) {
        // Keeps the id and name of MEDIA_ERROR but replaces its message with the given text.
        return new ErrorCode(ErrorCode.MEDIA_ERROR.getId(), ErrorCode.MEDIA_ERROR.getName(), message);
    }

    private void handlePublishVideoFlowError(String description) {
        // A publish failure releases the publisher and the local media; a subscribe failure closes
        // only the subscriber connection.
        videoPublisherCleanup(false);
        invokeListener(ApplicationCallEventListener::onError, new ErrorEvent(getUnknownErrorCode(description)));
    }

    private void handleSubscribeVideoFlowError(String description) {
        videoSubscriberCleanup();
        invokeListener(ApplicationCallEventListener::onError, new ErrorEvent(getUnknownErrorCode(description)));
    }

    private void emitEarlyMediaEvent() {
        invokeListener(ApplicationCallEventListener::onEarlyMedia, new CallEarlyMediaEvent());
    }

    /**
     * Idempotent, so the accepted event and the audio ICE connection can both call it. Only the
     * first call sets the status, records the establish time and notifies the listener; a call
     * already hung up is not established again.
     */
    private void emitEstablishedEvent() {
        synchronized (this) {
            if (callStatus == CallStatus.ESTABLISHED || !callInProgress()) {
                return;
            }
            callStatus = CallStatus.ESTABLISHED;
            callDuration.setCallEstablished();
        }
        // The listener runs after the lock is released, so the callback does not hold this
        // object's monitor.
        invokeListener(ApplicationCallEventListener::onEstablished, new CallEstablishedEvent());
    }

    private void emitParticipantDeafEvent(Participant participant) {
        // Boolean.TRUE.equals treats null as false, so a null flag emits the undeaf, unmuted or
        // unblinded event.
        if (Boolean.TRUE.equals(participant.getMedia().getAudio().getDeaf())) {
            invokeListener(ApplicationCallEventListener::onParticipantDeaf, new ParticipantDeafEvent(participant));
        } else {
            invokeListener(ApplicationCallEventListener::onParticipantUndeaf, new ParticipantUndeafEvent(participant));
        }
    }

    private void emitParticipantMutedEvent(Participant participant) {
        if (Boolean.TRUE.equals(participant.getMedia().getAudio().getMuted())) {
            invokeListener(ApplicationCallEventListener::onParticipantMuted, new ParticipantMutedEvent(participant));
        } else {
            invokeListener(ApplicationCallEventListener::onParticipantUnmuted, new ParticipantUnmutedEvent(participant));
        }
    }

    private void emitParticipantBlindEvent(Participant participant) {
        if (Boolean.TRUE.equals(participant.getMedia().getVideo().getBlind())) {
            invokeListener(ApplicationCallEventListener::onParticipantBlinded, new ParticipantBlindedEvent(participant));
        } else {
            invokeListener(ApplicationCallEventListener::onParticipantUnblinded, new ParticipantUnblindedEvent(participant));
        }
    }

    private Participant getRemoteParticipant(List<Participant> participants) {
        // Stores every listed participant and returns the last one that is not local; it returns
        // null when only the local participant is listed.
        Participant remote = null;
        for (Participant participant : participants) {
            conferenceParticipants.put(participant.getEndpoint().identifier(), participant);
            if (!participant.getEndpoint().identifier().equals(currentParticipantIdentity)) {
                remote = participant;
            }
        }
        return remote;
    }

    private void handleDialogCleanup() {
        // The same steps as leaving a conference. The publisher closes in migration mode, so
        // active local video is moved to a new publisher connection, but no offer is made here.
        this.joinedDialog = false;
        this.dialogId = null;
        recordingState.setDialogRecording(RecordingType.UNDEFINED);
        updateMonitorConferenceId(null);
        participantsCleanup();
        videoPublisherCleanup(true);
        videoSubscriberCleanup();
        dataChannelCleanup(true);
        if (hasCameraVideo() || hasScreenShare()) {
            migrateLocalVideos();
        }
    }

    @Subscribe
    public void onRTCCallRingingEvent(RTCCallRingingEvent event) {
        LOGGER.info(String.format("[APPLICATION CALL] Received %s", event));
        // Custom data is merged before the status changes and the listener is told.
        updateCustomData(event.getCustomData());
        callStatus = CallStatus.RINGING;
        invokeListener(ApplicationCallEventListener::onRinging, new CallRingingEvent());
    }

    @Subscribe
    public void onRTCRemoteDescriptionEvent(RTCRemoteDescriptionEvent event) {
        LOGGER.info(String.format("[APPLICATION CALL] Received call response %s", event));
        // The early-media flag is stored before the description is applied, so the next audio ICE
        // connection sees it.
        this.isEarlyMedia = event.isEarlyMedia();
        setRemoteDescription(event.getSessionDescription());
    }

    @Subscribe
    public void onCallAcceptedEvent(RTCCallAcceptedEvent event) {
        LOGGER.info(String.format("[APPLICATION CALL] Received call accepted %s", event));
        // One of two paths to ESTABLISHED, along with the audio ICE connection;
        // emitEstablishedEvent lets only the first one through.
        emitEstablishedEvent();
    }

    @Subscribe
    public void onRTCHangupEvent(RTCHangupEvent event) {
        LOGGER.info(String.format("[APPLICATION CALL] Received %s", event));
        // Once the call is FINISHED, a repeated hangup event is ignored.
        if (CallStatus.FINISHED != callStatus) {
            cleanup(event.getErrorCode());
        }
    }

    @Subscribe
    public void onRTCJoinedApplicationConferenceEvent(RTCJoinedApplicationConferenceEvent event) {
        LOGGER.info(String.format("[APPLICATION CALL] Received %s", event));
        // The joined flag, id and participants are stored before the role check, so
        // isRoleMediaAllowed sees the local role. A role that may not send media mutes and stops
        // local video before the listener is told.
        joinedConference = true;
        conferenceId = event.getId();
        updateMonitorConferenceId(conferenceId);
        for (Participant participant : event.getParticipants()) {
            conferenceParticipants.put(participant.getEndpoint().identifier(), participant);
        }
        recordingState.setConferenceRecording(event.getRecordingType());
        if (!isRoleMediaAllowed()) {
            disableMedia();
        }
        invokeListener(
                ApplicationCallEventListener::onConferenceJoined,
                new ConferenceJoinedEvent(event.getId(), event.getName(), event.getParticipants(), event.getRecordingType())
        );
    }

    @Subscribe
    public void onRTCJoinedVideoCallEvent(RTCJoinedVideoCallEvent event) {
        // Acts only for a plain call, and offers again only when local video is active.
        if (joinedConference || joinedDialog) {
            return;
        }
        LOGGER.info(String.format("[APPLICATION CALL] Received %s", event));
        if (hasCameraVideo() || hasScreenShare()) {
            negotiateVideoPublisher(false);
        }
    }

    @Subscribe
    public void onRTCJoinedVideoConferenceEvent(RTCJoinedVideoConferenceEvent event) {
        LOGGER.info(String.format("[APPLICATION CALL] Received %s", event));
        // Closes the publisher but keeps its tracks, then moves them to a new connection and
        // offers in conference mode. With no local video, nothing is published.
        videoPublisherCleanup(true);
        if (hasCameraVideo() || hasScreenShare()) {
            migrateLocalVideos();
            negotiateVideoPublisher(true);
        }
    }

    @Subscribe
    public void onRTCLeftApplicationConferenceEvent(RTCLeftApplicationConferenceEvent event) {
        LOGGER.info(String.format("[APPLICATION CALL] Received %s", event));
        // Flags and ids are cleared first, so cleanup and later event checks treat the call as a
        // plain call again.
        joinedConference = false;
        conferenceId = null;
        updateMonitorConferenceId(null);
        recordingState.setConferenceRecording(RecordingType.UNDEFINED);
        participantsCleanup();
        videoPublisherCleanup(true);
        videoSubscriberCleanup();
        dataChannelCleanup(true);
        if (hasCameraVideo() || hasScreenShare()) {
            migrateLocalVideos();
        }
        invokeListener(ApplicationCallEventListener::onConferenceLeft, new ConferenceLeftEvent(event.getErrorCode()));
    }

    @Subscribe
    public void onRTCDialogCreatedEvent(RTCDialogCreatedEvent event) {
        LOGGER.info(String.format("[APPLICATION CALL] Received %s", event));
        // Marks the dialog joined, tags the monitors and stores the participants before the
        // listener hears of it.
        this.joinedDialog = true;
        this.dialogId = event.getId();
        updateMonitorConferenceId(dialogId);
        Participant remote = getRemoteParticipant(event.getParticipants());
        recordingState.setDialogRecording(event.getRecordingType());
        invokeListener(ApplicationCallEventListener::onDialogJoined, new DialogJoinedEvent(event.getId(), remote, event.getRecordingType()));
    }

    @Subscribe
    public void onRTCDialogEstablishedEvent(RTCDialogEstablishedEvent event) {
        LOGGER.info(String.format("[APPLICATION CALL] Received %s", event));
        Participant remote = getRemoteParticipant(event.getParticipants());
        // This event can come without a created event, for example when synthesized after a
        // reconnect, so the join steps run here only if the dialog is not yet joined. A muted
        // remote participant is then reported.
        if (!this.joinedDialog) {
            this.joinedDialog = true;
            this.dialogId = event.getId();
            updateMonitorConferenceId(dialogId);
            recordingState.setDialogRecording(event.getRecordingType());
            invokeListener(ApplicationCallEventListener::onDialogJoined, new DialogJoinedEvent(event.getId(), remote, event.getRecordingType()));
        }
        if (remote != null && remote.getMedia().getAudio().getMuted()) {
            invokeListener(ApplicationCallEventListener::onParticipantMuted, new ParticipantMutedEvent(remote));
        }
    }

    @Subscribe
    public void onRTCDialogFinishedEvent(RTCDialogFinishedEvent event) {
        LOGGER.info(String.format("[APPLICATION CALL] Received %s", event));
        handleDialogCleanup();
        invokeListener(ApplicationCallEventListener::onDialogLeft, new DialogLeftEvent(event.getErrorCode()));
    }

    @Subscribe
    public void onRTCDialogFailedEvent(RTCDialogFailedEvent event) {
        LOGGER.info(String.format("[APPLICATION CALL] Received %s", event));
        handleDialogCleanup();
        invokeListener(ApplicationCallEventListener::onDialogLeft, new DialogLeftEvent(event.getErrorCode()));
    }

    @Subscribe
    public void onRTCJoinVideoCallErrorEvent(RTCJoinVideoCallErrorEvent event) {
        // Call errors act only for a plain call and conference errors only when joined. A
        // conference error also destroys the data channel.
        if (joinedConference || joinedDialog) {
            return;
        }
        LOGGER.info(String.format("[APPLICATION CALL] Received %s", event));
        videoPublisherCleanup(false);
        videoSubscriberCleanup();
        invokeListener(ApplicationCallEventListener::onError, new ErrorEvent(event.getErrorCode()));
    }

    @Subscribe
    public void onRTCJoinVideoConferenceErrorEvent(RTCJoinVideoConferenceErrorEvent event) {
        if (!joinedConference && !joinedDialog) {
            return;
        }
        LOGGER.info(String.format("[APPLICATION CALL] Received %s", event));
        dataChannelCleanup(false);
        videoPublisherCleanup(false);
        videoSubscriberCleanup();
        invokeListener(ApplicationCallEventListener::onError, new ErrorEvent(event.getErrorCode()));
    }

    @Subscribe
    public void onParticipantJoiningEvent(ParticipantJoiningEvent event) {
        if (!joinedConference) {
            return;
        }
        LOGGER.info(String.format("[APPLICATION CALL] Received %s", event));
        String identifier = event.getParticipant().getEndpoint().identifier();
        // Adds only unknown identities, so a repeated joining event is ignored.
        if (conferenceParticipants.get(identifier) == null) {
            conferenceParticipants.put(identifier, event.getParticipant());
            invokeListener(ApplicationCallEventListener::onParticipantJoining, event);
        }
    }

    @Subscribe
    public void onParticipantJoinedEvent(ParticipantJoinedEvent event) {
        if (!joinedConference) {
            return;
        }
        LOGGER.info(String.format("[APPLICATION CALL] Received %s", event));
        String identifier = event.getParticipant().getEndpoint().identifier();
        Participant participant = conferenceParticipants.get(identifier);
        // Accepted when the participant is unknown or still JOINING; a repeat for someone already
        // joined is ignored. The data channel learns of each accepted participant.
        if (participant == null || participant.getState().equals(ParticipantState.JOINING)) {
            conferenceParticipants.put(identifier, event.getParticipant());
            if (dataChannel != null) {
                dataChannel.addParticipant(identifier);
            }
            invokeListener(ApplicationCallEventListener::onParticipantJoined, event);
        }
    }

    @Subscribe
    public void onRTCParticipantMediaChangedEvent(RTCParticipantMediaChangedEvent event) {
        if (!joinedConference && !joinedDialog) {
            return;
        }
        LOGGER.info(String.format("[APPLICATION CALL] Received %s", event));
        String identifier = event.getEndpoint().identifier();
        Participant participant = this.conferenceParticipants.get(identifier);
        if (participant == null) {
            return;
        }
        Boolean muted = event.getMuted();
        // Mute changes apply in conferences and dialogs alike; deaf and blind changes apply only
        // in a conference.
        if (muted != null) {
            participant.getMedia().getAudio().setMuted(muted);
            emitParticipantMutedEvent(participant);
        }
        Boolean deaf = event.getDeaf();
        if (deaf != null && !joinedDialog) {
            participant.getMedia().getAudio().setDeaf(deaf);
            emitParticipantDeafEvent(participant);
        }
        Boolean blind = event.getBlind();
        if (blind != null && !joinedDialog) {
            participant.getMedia().getVideo().setBlind(blind);
            emitParticipantBlindEvent(participant);
        }
    }

    @Subscribe
    public void onRTCStartedTalkingEvent(RTCStartedTalkingEvent event) {
        // The local talking state needs a conference and a stored local participant; otherwise the
        // event is dropped.
        if (!joinedConference) {
            return;
        }
        Participant participant = conferenceParticipants.get(currentParticipantIdentity);
        if (participant == null) {
            return;
        }
        participant.getMedia().getAudio().setTalking(true);
        invokeListener(ApplicationCallEventListener::onStartedTalking, new StartedTalkingEvent());
    }

    @Subscribe
    public void onRTCStoppedTalkingEvent(RTCStoppedTalkingEvent event) {
        if (!joinedConference) {
            return;
        }
        Participant participant = conferenceParticipants.get(currentParticipantIdentity);
        if (participant == null) {
            return;
        }
        participant.getMedia().getAudio().setTalking(false);
        invokeListener(ApplicationCallEventListener::onStoppedTalking, new StoppedTalkingEvent());
    }

    @Subscribe
    public void onRTCParticipantStartedTalkingEvent(RTCParticipantStartedTalkingEvent event) {
        if (!joinedConference) {
            return;
        }
        LOGGER.info(String.format("[APPLICATION CALL] Received %s", event));
        String identifier = event.getEndpoint().identifier();
        Participant participant = this.conferenceParticipants.get(identifier);
        if (participant == null) {
            return;
        }
        participant.getMedia().getAudio().setTalking(true);
        invokeListener(ApplicationCallEventListener::onParticipantStartedTalking, new ParticipantStartedTalkingEvent(participant));
    }

    @Subscribe
    public void onRTCParticipantStoppedTalkingEvent(RTCParticipantStoppedTalkingEvent event) {
        if (!joinedConference) {
            return;
        }
        LOGGER.info(String.format("[APPLICATION CALL] Received %s", event));
        String identifier = event.getEndpoint().identifier();
        Participant participant = this.conferenceParticipants.get(identifier);
        if (participant == null) {
            return;
        }
        participant.getMedia().getAudio().setTalking(false);
        invokeListener(ApplicationCallEventListener::onParticipantStoppedTalking, new ParticipantStoppedTalkingEvent(participant));
    }

    @Subscribe
    public void onParticipantLeftEvent(ParticipantLeftEvent event) {
        if (!joinedConference) {
            return;
        }
        LOGGER.info(String.format("[APPLICATION CALL] Received %s", event));
        String identifier = event.getParticipant().getEndpoint().identifier();
        // Removes the participant even if unknown, and tells the data channel and the listener
        // either way.
        conferenceParticipants.remove(identifier);
        if (dataChannel != null) {
            dataChannel.removeParticipant(identifier);
        }
        invokeListener(ApplicationCallEventListener::onParticipantLeft, event);
    }

    @Subscribe
    public void onRTCParticipantDisconnectedEvent(RTCParticipantDisconnectedEvent event) {
        if (!joinedConference && !joinedDialog) {
            return;
        }
        LOGGER.info(String.format("[APPLICATION CALL] Received %s", event));
        String identifier = event.getEndpoint().identifier();
        Participant participant = conferenceParticipants.get(identifier);
        if (participant == null) {
            return;
        }
        // Marks the stored participant and reports it; unknown identities are ignored.
        participant.setDisconnected(true);
        invokeListener(ApplicationCallEventListener::onParticipantDisconnected, new ParticipantDisconnectedEvent(participant));
    }

    @Subscribe
    public void onRTCParticipantReconnectedEvent(RTCParticipantReconnectedEvent event) {
        if (!joinedConference && !joinedDialog) {
            return;
        }
        LOGGER.info(String.format("[APPLICATION CALL] Received %s", event));
        String identifier = event.getEndpoint().identifier();
        Participant participant = conferenceParticipants.get(identifier);
        if (participant == null) {
            return;
        }
        participant.setDisconnected(false);
        invokeListener(ApplicationCallEventListener::onParticipantReconnected, new ParticipantReconnectedEvent(participant));
    }

    @Subscribe
    public void onRTCPublishedVideoCallEvent(RTCPublishedVideoCallEvent event) {
        // The publisher's answer is applied only when the event matches the current mode, plain
        // call here and conference or dialog in the next handler.
        if (joinedConference || joinedDialog) {
            return;
        }
        LOGGER.info(String.format("[APPLICATION CALL] Received %s", event));
        setVideoPublisherRemoteDescription(event.getDescription());
    }

    @Subscribe
    public void onRTCPublishedVideoConferenceEvent(RTCPublishedVideoConferenceEvent event) {
        if (!joinedConference && !joinedDialog) {
            return;
        }
        LOGGER.info(String.format("[APPLICATION CALL] Received %s", event));
        setVideoPublisherRemoteDescription(event.getDescription());
    }

    @Subscribe
    public void onRTCUpdatedVideoEvent(RTCUpdatedVideoEvent event) {
        LOGGER.info(String.format("[APPLICATION CALL] Received %s", event));
        // With streams: fill in the participants, drop vanished streams, then replace the map.
        // Without streams: restart ICE on the subscriber. In both cases the new offer is answered.
        if (event.getParticipantStreams() != null) {
            Map<String, ParticipantStream> updatedParticipantStreams = event.getParticipantStreams();
            fillParticipantsForParticipantStreams(updatedParticipantStreams);
            removeNonExistingStreams(updatedParticipantStreams);
            this.participantStreams = updatedParticipantStreams;
        } else if (this.videoSubscriberPeerConnection != null) {
            this.videoSubscriberPeerConnection.getPeerConnection().restartIce();
        }
        setVideoSubscriberRemoteDescriptionAndCreateAnswer(event.getDescription());
    }

    @Subscribe
    public void onRTCSubscribedVideoEvent(RTCSubscribedVideoEvent event) {
        LOGGER.info(String.format("[APPLICATION CALL] Received %s", event));
        // The map is stored before the connection and the answer, so tracks that arrive find their
        // mid.
        Map<String, ParticipantStream> updatedParticipantStreams = event.getParticipantStreams();
        fillParticipantsForParticipantStreams(updatedParticipantStreams);
        this.participantStreams = updatedParticipantStreams;
        createVideoSubscriberPeerConnection();
        setVideoSubscriberRemoteDescriptionAndCreateAnswer(event.getDescription());
    }

    @Subscribe
    public void onRTCUnpublishedVideoCallEvent(RTCUnpublishedVideoCallEvent event) {
        if (joinedConference || joinedDialog) {
            return;
        }
        LOGGER.info(String.format("[APPLICATION CALL] Received %s", event));
        // An unpublished event releases the publisher and the local media in the matching mode.
        videoPublisherCleanup(false);
    }

    @Subscribe
    public void onRTCUnpublishedVideoConferenceEvent(RTCUnpublishedVideoConferenceEvent event) {
        if (!joinedConference && !joinedDialog) {
            return;
        }
        LOGGER.info(String.format("[APPLICATION CALL] Received %s", event));
        videoPublisherCleanup(false);
    }

    @Subscribe
    public void onRTCPublishVideoCallErrorEvent(RTCPublishVideoCallErrorEvent event) {
        if (joinedConference || joinedDialog) {
            return;
        }
        LOGGER.info(String.format("[APPLICATION CALL] Received %s", event));
        videoPublisherCleanup(false);
        invokeListener(ApplicationCallEventListener::onError, new ErrorEvent(event.getErrorCode()));
    }

    @Subscribe
    public void onRTCPublishVideoConferenceErrorEvent(RTCPublishVideoConferenceErrorEvent event) {
        if (!joinedConference && !joinedDialog) {
            return;
        }
        LOGGER.info(String.format("[APPLICATION CALL] Received %s", event));
        videoPublisherCleanup(false);
        invokeListener(ApplicationCallEventListener::onError, new ErrorEvent(event.getErrorCode()));
    }

    @Subscribe
    public void onRTCSubscribeVideoConferenceErrorEvent(RTCSubscribeVideoConferenceErrorEvent event) {
        LOGGER.info(String.format("[APPLICATION CALL] Received %s", event));
        videoSubscriberCleanup();
        invokeListener(ApplicationCallEventListener::onError, new ErrorEvent(event.getErrorCode()));
    }

    @Subscribe
    public void onRTCIceCandidateEvent(RTCIceCandidateEvent event) {
        LOGGER.info(String.format("[APPLICATION CALL] Received %s", event));
        // A null candidate becomes a last-candidate request with the same action and type.
        if (null == event.getCandidate()) {
            gateway.sendMessage(RequestFactory.lastIceCandidate(callId, event.getAction(), event.getType()));
        } else {
            gateway.sendMessage(RequestFactory.iceCandidate(callId, event.getCandidate(), event.getAction(), event.getType()));
        }
    }

    @Subscribe
    public void onRTCIceConnectedEvent(RTCIceConnectedEvent event) {
        LOGGER.info(String.format("[APPLICATION CALL] Received %s", event));
        // Ignored while reconnecting and for the data channel. A video event starts the monitor of
        // the matching connection. An audio event starts the audio monitor, then raises early
        // media or establishes the call.
        if (reconnecting)
            return;
        if (event.isDataChannel())
            return;
        if (event.isVideo() && event.getType() != null) {
            if (event.getType().equals("publisher")) {
                if (videoPublisherPeerConnection != null) {
                    videoPublisherPeerConnection.getMonitor().start();
                }
            } else if (event.getType().equals("subscriber")) {
                if (videoSubscriberPeerConnection != null) {
                    videoSubscriberPeerConnection.getMonitor().start();
                }
            }
        }
        if (event.isAudio()) {
            if (audioPeerConnection != null) {
                audioPeerConnection.getMonitor().start();
            }
            if (isEarlyMedia) {
                emitEarlyMediaEvent();
            } else {
                emitEstablishedEvent();
            }
        }
    }

    @Subscribe
    public void onRTCIceFailedEvent(RTCIceFailedEvent event) {
        // ICE failures are only logged; nothing changes state here.
        LOGGER.info(String.format("[APPLICATION CALL] Received %s", event));
    }

    @Subscribe
    public void onRTCTrickleIceEvent(RTCTrickleIceEvent event) {
        LOGGER.info(String.format("[APPLICATION CALL] Received %s", event));
        // Candidates are buffered until setRemoteCandidates runs, and then go straight to the
        // audio connection.
        if (!hasRemoteDescription) {
            remoteCandidates.add(event.getCandidate());
        } else {
            addIceCandidate(event.getCandidate());
        }
    }

    @Subscribe
    public void onRTCSetupDataChannelEvent(RTCSetupDataChannelEvent event) {
        LOGGER.info(String.format("[APPLICATION CALL] Received %s", event));
        // Setup needs the option enabled and a channel object; otherwise the event is ignored.
        if (!options().isDataChannel() || dataChannel == null) {
            return;
        }
        dataChannel.setup(event, peerConnectionFactory);
    }

    @Subscribe
    public void onRTCSetupDataChannelErrorEvent(RTCSetupDataChannelErrorEvent event) {
        LOGGER.info(String.format("[APPLICATION CALL] Received %s", event));
        // A setup error destroys the channel and reports the error, though the object stays in
        // place.
        dataChannelCleanup(false);
        invokeListener(ApplicationCallEventListener::onError, new ErrorEvent(event.getErrorCode()));
    }

    @Subscribe
    public void onRTCParticipantNetworkQualityChangedEvent(RTCParticipantNetworkQualityChangedEvent event) {
        LOGGER.info(String.format("[APPLICATION CALL] Received %s", event));
        String identifier = event.getEndpoint().identifier();
        Participant participant = this.conferenceParticipants.get(identifier);
        // Quality changes for unknown participants are dropped, and the listener is optional.
        if (participant == null) {
            return;
        }
        if (participantNetworkQualityEventListener != null) {
            participantNetworkQualityEventListener.onParticipantNetworkQualityChanged(
                    new ParticipantNetworkQualityChangedEvent(participant, event.getNetworkQuality()));
        }
    }

    @Subscribe
    public void onRTCCallRecordingStartedEvent(RTCCallRecordingStartedEvent event) {
        LOGGER.info(String.format("[APPLICATION CALL] Received %s", event));
        // Start events store the type; the matching stop events reset it to UNDEFINED. Reconnect
        // handling reuses these handlers to emit the same callbacks.
        recordingState.setCallRecording(event.getRecordingType());
        invokeListener(ApplicationCallEventListener::onCallRecordingStarted, new CallRecordingStartedEvent(event.getRecordingType()));
    }

    @Subscribe
    public void onRTCCallRecordingStoppedEvent(RTCCallRecordingStoppedEvent event) {
        LOGGER.info(String.format("[APPLICATION CALL] Received %s", event));
        recordingState.setCallRecording(RecordingType.UNDEFINED);
        invokeListener(ApplicationCallEventListener::onCallRecordingStopped, new CallRecordingStoppedEvent());
    }

    @Subscribe
    public void onRTCDialogRecordingStartedEvent(RTCDialogRecordingStartedEvent event) {
        LOGGER.info(String.format("[APPLICATION CALL] Received %s", event));
        recordingState.setDialogRecording(event.getRecordingType());
        invokeListener(ApplicationCallEventListener::onDialogRecordingStarted, new DialogRecordingStartedEvent(event.getRecordingType()));
    }

    @Subscribe
    public void onRTCDialogRecordingStoppedEvent(RTCDialogRecordingStoppedEvent event) {
        LOGGER.info(String.format("[APPLICATION CALL] Received %s", event));
        recordingState.setDialogRecording(RecordingType.UNDEFINED);
        invokeListener(ApplicationCallEventListener::onDialogRecordingStopped, new DialogRecordingStoppedEvent());
    }

    @Subscribe
    public void onRTCConferenceRecordingStartedEvent(RTCConferenceRecordingStartedEvent event) {
        LOGGER.info(String.format("[APPLICATION CALL] Received %s", event));
        recordingState.setConferenceRecording(event.getRecordingType());
        invokeListener(ApplicationCallEventListener::onConferenceRecordingStarted, new ConferenceRecordingStartedEvent(event.getRecordingType()));
    }

    @Subscribe
    public void onRTCConferenceRecordingStoppedEvent(RTCConferenceRecordingStoppedEvent event) {
        LOGGER.info(String.format("[APPLICATION CALL] Received %s", event));
        recordingState.setConferenceRecording(RecordingType.UNDEFINED);
        invokeListener(ApplicationCallEventListener::onConferenceRecordingStopped, new ConferenceRecordingStoppedEvent());
    }

    @Subscribe
    public void onRTCReceivingVideoMediaEvent(RTCReceivingVideoMediaEvent event) {
        LOGGER.info(String.format("[APPLICATION CALL] Received %s", event));
        // Ends a media update: new camera and screen-share requests are allowed again.
        mediaUpdateStatus = MediaUpdateStatus.IDLE;
    }

    @Subscribe
    public void onRTCCallReconnecting(RTCCallReconnecting event) {
        LOGGER.info(String.format("[APPLICATION CALL] Received %s", event));
        // Only for calls with auto reconnect that are ESTABLISHED. Otherwise the flag stays false
        // and media actions keep working.
        if (!options().isAutoReconnect() || status() != CallStatus.ESTABLISHED) {
            LOGGER.warn("[APPLICATION CALL] Websocket is reconnecting, but the call does not support reconnect!");
            return;
        }
        reconnecting = true;
        invokeListener(ApplicationCallEventListener::onReconnecting, new ReconnectingEvent());
    }

    @Subscribe
    public void onRTCCallReconnected(RTCCallReconnected event) {
        LOGGER.info(String.format("[APPLICATION CALL] Received %s", event));
        LOGGER.info(String.format("[APPLICATION CALL] Reconnecting call %s, restarting ICE...", callId));
        // The offer carries an ICE restart. onRTCCallReconnectedEvent later applies the session
        // description it receives to the audio connection.
        this.renegotiateAudio();
    }

    @Subscribe
    public void onRTCCallReconnectedEvent(RTCCallReconnectedEvent event) {
        LOGGER.info(String.format("[APPLICATION CALL] Received %s", event));
        // ESTABLISHED is set before anything else. Then the answer is applied, call recording is
        // checked, and the state before is compared with the state after. Example: in a conference
        // before and after with the same id, only recording and participants are compared and the
        // publisher restarts ICE; a move from conference to dialog leaves the conference and joins
        // the dialog.
        callStatus = CallStatus.ESTABLISHED;
        setRemoteDescription(event.getSessionDescription());
        handleApplicationCallChanges(event);
        ApplicationCallState stateBeforeReconnect = resolveCurrentCallState();
        ApplicationCallState stateAfterReconnect = resolveCallStateAfterReconnect(event);
        // Same state: compare details and restart ICE on the publisher. Different state: synthetic
        // leave and join events, then a renegotiation request without restart.
        if (stateBeforeReconnect == stateAfterReconnect) {
            handleCallReconnectedToSameState(stateAfterReconnect, event);
            renegotiateMedia(true);
        } else {
            handleCallReconnectedToNewState(stateBeforeReconnect, stateAfterReconnect, event);
            renegotiateMedia(false);
        }
        // The flag clears only after all that reconciling, so media actions keep throwing until
        // then.
        this.reconnecting = false;
        invokeListener(ApplicationCallEventListener::onReconnected, new ReconnectedEvent());
    }

    @Subscribe
    public void onRTCRoleChangedEvent(RTCRoleChangedEvent event) {
        LOGGER.info(String.format("[APPLICATION CALL] Received %s", event));
        // The local role is updated first, so the check below uses it; a role that may not send
        // media mutes and stops local video.
        Participant participant = conferenceParticipants.get(currentParticipantIdentity);
        if (participant != null) {
            participant.setRole(event.getRole());
        }
        if (!isRoleMediaAllowed()) {
            disableMedia();
        }
        invokeListener(ApplicationCallEventListener::onRoleChanged, new RoleChangedEvent(event.getRole()));
    }

    @Subscribe
    public void onRTCParticipantRoleChangedEvent(RTCParticipantRoleChangedEvent event) {
        LOGGER.info(String.format("[APPLICATION CALL] Received %s", event));
        // An unknown participant is not added, but the listener is still told.
        Participant participant = conferenceParticipants.get(event.getParticipant().getEndpoint().identifier());
        if (participant != null) {
            participant.setRole(event.getParticipant().getRole());
        }
        invokeListener(ApplicationCallEventListener::onParticipantRoleChanged, new ParticipantRoleChangedEvent(event.getParticipant()));
    }

    @Subscribe
    public void onRTCMessageReceivedEvent(RTCMessageReceivedEvent event) {
        LOGGER.info(String.format("[APPLICATION CALL] Received %s", event));
        invokeListener(ApplicationCallEventListener::onMessageReceived, new MessageReceivedEvent(event.getMessage()));
    }

    @Subscribe
    public void onRTCMachineDetectionFinishedEvent(RTCMachineDetectionFinishedEvent event) {
        LOGGER.info(String.format("[APPLICATION CALL] Received %s", event));
        // The detection result's custom data is merged into the options before the listener sees
        // it.
        updateCustomData(event.getCustomData());
        invokeListener(ApplicationCallEventListener::onMachineDetectionFinished, new MachineDetectionFinishedEvent(event.getDetectionResult(), event.getConfidenceRating()));
    }

    @Subscribe
    public void onRTCMachineDetectionFailedEvent(RTCMachineDetectionFailedEvent event) {
        LOGGER.info(String.format("[APPLICATION CALL] Received %s", event));
        updateCustomData(event.getCustomData());
        invokeListener(ApplicationCallEventListener::onMachineDetectionFailed, new MachineDetectionFailedEvent(event.getReason()));
    }

    /**
     * Restarts ICE on the audio peer connection and sends a new offer to reconnect the call.
     */
    private void renegotiateAudio() {
        Runner.runOnBackendThread(() -> {
            if (audioPeerConnection == null) {
                LOGGER.error("[APPLICATION CALL] Cannot restart ICE and create offer. Audio peer connection does not exist.");
                return;
            }
            audioPeerConnection.getPeerConnection().restartIce();
            // sendHangup is false, so a failure ends the call locally without sending a hangup to
            // the server.
            sendLocalAudioDescription(true, false, sdp -> {
                LOGGER.info("[APPLICATION CALL] Sending reconnect application call...");
                return RequestFactory.reconnectApplicationCall(callId, sdp);
            });
        });
    }

    private void renegotiateVideoPublishing() {
        // Same chain as negotiateVideoPublisher but with an ICE restart; the result is sent as a
        // renegotiate request instead of a publish request.
        Runner.runOnBackendThread(() -> {
            if (videoPublisherPeerConnection == null) {
                LOGGER.error("[APPLICATION CALL] Cannot restart ICE and create offer. Video publisher peer connection does not exist.");
                return;
            }
            videoPublisherPeerConnection.getPeerConnection().restartIce();
            videoPublisherPeerConnection.getPeerConnection().createOffer(new DefaultSdpObserver() {
                @Override
                public void onCreateSuccess(SessionDescription sessionDescription) {
                    String modifiedSdp = SdpUtil.mungeForSimulcast(sessionDescription.description);
                    SessionDescription simulcastSdp = new SessionDescription(sessionDescription.type, modifiedSdp);
                    if (videoPublisherPeerConnection == null) {
                        LOGGER.error("[APPLICATION CALL] Cannot set local description. Video publisher peer connection does not exist.");
                        return;
                    }
                    videoPublisherPeerConnection.getPeerConnection().setLocalDescription(new DefaultSdpObserver() {
                        @Override
                        public void onSetSuccess() {
                            LOGGER.info("[APPLICATION CALL] Sending renegotiate media...");
                            gateway.sendMessage(RequestFactory.renegotiateMedia(true, simulcastSdp.description));
                        }

                        @Override
                        public void onSetFailure(String error) {
                            LOGGER.error(String.format("[APPLICATION CALL] Failed to set local description on video publisher peer connection. %s", error));
                            handlePublishVideoFlowError(error);
                        }
                    }, simulcastSdp);
                }

                @Override
                public void onCreateFailure(String error) {
                    LOGGER.error(String.format("[APPLICATION CALL] Failed to create offer on video publisher peer connection. %s", error));
                    handlePublishVideoFlowError(error);
                }
            }, new MediaConstraints());
        });
    }

    private ApplicationCallState resolveCallStateAfterReconnect(RTCCallReconnectedEvent event) {
        // The dialog wins: an event carrying both a dialog and a conference state resolves to
        // IN_DIALOG, and neither gives STANDALONE. resolveCurrentCallState applies the same order
        // to the local flags.
        if (event.getDialogState() != null) {
            return ApplicationCallState.IN_DIALOG;
        }
        if (event.getConferenceState() != null) {
            return ApplicationCallState.IN_CONFERENCE;
        }
        return ApplicationCallState.STANDALONE;
    }

    private ApplicationCallState resolveCurrentCallState() {
        if (joinedDialog) {
            return ApplicationCallState.IN_DIALOG;
        }
        if (joinedConference) {
            return ApplicationCallState.IN_CONFERENCE;
        }
        return ApplicationCallState.STANDALONE;
    }

    private void handleApplicationCallChanges(RTCCallReconnectedEvent event) {
        // Call recording is compared only when the event carries a call state.
        if (event.getCallState() == null) {
            return;
        }
        handleCallRecordingTypeChangeOnCallReconnected(event.getCallState());
    }

    private void handleCallReconnectedToNewState(ApplicationCallState stateBeforeReconnect, ApplicationCallState stateAfterReconnect, RTCCallReconnectedEvent event) {
        // Runs the normal handlers so the listener sees a leave and a join. Example: conference
        // with recording before and dialog after emits recording stopped, conference left, dialog
        // joined, then moves local video to the conference publisher. Going to STANDALONE only
        // offers again when local video is active.
        if (stateBeforeReconnect == ApplicationCallState.IN_DIALOG) {
            if (recordingState.getDialogRecording() != RecordingType.UNDEFINED) {
                onRTCDialogRecordingStoppedEvent(new RTCDialogRecordingStoppedEvent());
            }
            onRTCDialogFinishedEvent(new RTCDialogFinishedEvent(ErrorCode.NORMAL_HANGUP));
        } else if (stateBeforeReconnect == ApplicationCallState.IN_CONFERENCE) {
            if (recordingState.getConferenceRecording() != RecordingType.UNDEFINED) {
                onRTCConferenceRecordingStoppedEvent(new RTCConferenceRecordingStoppedEvent());
            }
            onRTCLeftApplicationConferenceEvent(new RTCLeftApplicationConferenceEvent(ErrorCode.NORMAL_HANGUP));
        }
        if (stateAfterReconnect == ApplicationCallState.IN_CONFERENCE) {
            onRTCJoinedApplicationConferenceEvent(new RTCJoinedApplicationConferenceEvent(event.getConferenceState().getId(), event.getConferenceState().getName(), event.getConferenceState().getParticipants(), event.getConferenceState().getRecordingType()));
            onRTCJoinedVideoConferenceEvent(new RTCJoinedVideoConferenceEvent());
        } else if (stateAfterReconnect == ApplicationCallState.IN_DIALOG) {
            onRTCDialogEstablishedEvent(new RTCDialogEstablishedEvent(event.getDialogState().getId(), event.getDialogState().getParticipants(), event.getDialogState().getRecordingType()));
            onRTCJoinedVideoConferenceEvent(new RTCJoinedVideoConferenceEvent());
        } else if (stateAfterReconnect == ApplicationCallState.STANDALONE) {
            onRTCJoinedVideoCallEvent(new RTCJoinedVideoCallEvent());
        }
    }

    private void handleCallReconnectedToSameState(ApplicationCallState stateAfterReconnect, RTCCallReconnectedEvent event) {
        if (ApplicationCallState.IN_CONFERENCE.equals(stateAfterReconnect)) {
            // A changed id is handled as a leave followed by a join; the same id only compares
            // recording and participants.
            if (!Objects.equals(event.getConferenceState().getId(), conferenceId)) {
                if (recordingState.getConferenceRecording() != RecordingType.UNDEFINED) {
                    onRTCConferenceRecordingStoppedEvent(new RTCConferenceRecordingStoppedEvent());
                }
                onRTCLeftApplicationConferenceEvent(new RTCLeftApplicationConferenceEvent(ErrorCode.NORMAL_HANGUP));
                onRTCJoinedApplicationConferenceEvent(new RTCJoinedApplicationConferenceEvent(event.getConferenceState().getId(), event.getConferenceState().getName(), event.getConferenceState().getParticipants(), event.getConferenceState().getRecordingType()));
            } else {
                handleConferenceRecordingTypeChangeOnCallReconnected(event.getConferenceState());
                handleParticipantChangesOnCallReconnected(event.getConferenceState().getParticipants());
            }
        } else if (ApplicationCallState.IN_DIALOG.equals(stateAfterReconnect)) {
            if (!Objects.equals(event.getDialogState().getId(), dialogId)) {
                if (recordingState.getDialogRecording() != RecordingType.UNDEFINED) {
                    onRTCDialogRecordingStoppedEvent(new RTCDialogRecordingStoppedEvent());
                }
                onRTCDialogFinishedEvent(new RTCDialogFinishedEvent(ErrorCode.NORMAL_HANGUP));
                onRTCDialogEstablishedEvent(new RTCDialogEstablishedEvent(event.getDialogState().getId(), event.getDialogState().getParticipants(), event.getDialogState().getRecordingType()));
            } else {
                handleDialogRecordingTypeChangeOnCallReconnected(event.getDialogState());
                handleParticipantChangesOnCallReconnected(event.getDialogState().getParticipants());
            }
        }
    }

    private void handleCallRecordingTypeChangeOnCallReconnected(CallReconnectState callState) {
        // Trace: stored UNDEFINED and new X emits started with X; stored X and new UNDEFINED emits
        // stopped; stored X and new Y emits started with Y; equal values emit nothing. The dialog
        // and conference variants below follow the same rules.
        if (this.recordingState.getCallRecording() != callState.getRecordingType()) {
            if (this.recordingState.getCallRecording() != null && callState.getRecordingType() == RecordingType.UNDEFINED) {
                onRTCCallRecordingStoppedEvent(new RTCCallRecordingStoppedEvent());
            } else if (callState.getRecordingType() != RecordingType.UNDEFINED) {
                onRTCCallRecordingStartedEvent(new RTCCallRecordingStartedEvent(callState.getRecordingType()));
            }
        }
    }

    private void handleDialogRecordingTypeChangeOnCallReconnected(DialogReconnectState dialogState) {
        if (this.recordingState.getDialogRecording() != dialogState.getRecordingType()) {
            if (this.recordingState.getDialogRecording() != null && dialogState.getRecordingType() == RecordingType.UNDEFINED) {
                onRTCDialogRecordingStoppedEvent(new RTCDialogRecordingStoppedEvent());
            } else if (dialogState.getRecordingType() != RecordingType.UNDEFINED) {
                onRTCDialogRecordingStartedEvent(new RTCDialogRecordingStartedEvent(dialogState.getRecordingType()));
            }
        }
    }

    private void handleConferenceRecordingTypeChangeOnCallReconnected(ConferenceReconnectState conferenceState) {
        if (this.recordingState.getConferenceRecording() != conferenceState.getRecordingType()) {
            if (this.recordingState.getConferenceRecording() != null && conferenceState.getRecordingType() == RecordingType.UNDEFINED) {
                onRTCConferenceRecordingStoppedEvent(new RTCConferenceRecordingStoppedEvent());
            } else if (conferenceState.getRecordingType() != RecordingType.UNDEFINED) {
                onRTCConferenceRecordingStartedEvent(new RTCConferenceRecordingStartedEvent(conferenceState.getRecordingType()));
            }
        }
    }

    private void handleParticipantChangesOnCallReconnected(List<Participant> participants) {
        // Takes a snapshot of the old map, then merges in the new participants before the
        // comparison, so the local role check reads the new role. Leavers are removed later, in
        // handleParticipantLeftDuringReconnect.
        Map<String, Participant> participantsBeforeReconnect = new HashMap<>(conferenceParticipants);
        Map<String, Participant> participantsAfterReconnect = new HashMap<String, Participant>() {{
            for (Participant participant : participants) {
                put(participant.getEndpoint().identifier(), participant);
            }
        }};

        conferenceParticipants.putAll(participantsAfterReconnect);
        Set<String> allIdentities = new HashSet<String>() {{
            addAll(participantsBeforeReconnect.keySet());
            addAll(participantsAfterReconnect.keySet());
        }};

        // Every identity from either side is classified as left, joined or present in both; the
        // local participant is handled on its own path.
        for (String identity : allIdentities) {
            Participant participantBeforeReconnect = participantsBeforeReconnect.get(identity);
            Participant participantAfterReconnect = participantsAfterReconnect.get(identity);

            if (identity.equals(currentParticipantIdentity)) {
                handleLocalParticipantChangesDuringReconnect(participantBeforeReconnect, participantAfterReconnect);
                continue;
            }

            if (participantBeforeReconnect != null && participantAfterReconnect == null) {
                handleParticipantLeftDuringReconnect(participantBeforeReconnect);
            } else if (participantBeforeReconnect == null && participantAfterReconnect != null) {
                handleParticipantJoinedDuringReconnect(participantAfterReconnect);
            } else if (participantBeforeReconnect != null && participantAfterReconnect != null) {
                handleParticipantChangesDuringReconnect(participantBeforeReconnect, participantAfterReconnect);
            }
        }
    }

    private void renegotiateMedia(boolean iceRestart) {
        // With an ICE restart and an existing publisher, a full new offer is made; otherwise only
        // a renegotiate request without SDP is sent.
        if (iceRestart && videoPublisherPeerConnection != null) {
            renegotiateVideoPublishing();
        } else {
            gateway.sendMessage(RequestFactory.renegotiateMedia(iceRestart, null));
        }
    }

    private void handleLocalParticipantChangesDuringReconnect(Participant participantBeforeReconnect, Participant participantAfterReconnect) {
        // On a local role change, media is disabled if the new role may not send it; the role
        // event is emitted only for a non-null role.
        if (!Objects.equals(participantBeforeReconnect.getRole(), participantAfterReconnect.getRole())) {
            if (!isRoleMediaAllowed()) {
                disableMedia();
            }
            Role newRole = participantAfterReconnect.getRole();
            if (newRole != null)
                invokeListener(ApplicationCallEventListener::onRoleChanged, new RoleChangedEvent(newRole));
        }
    }

    private void handleParticipantLeftDuringReconnect(Participant participant) {
        // The leaver is removed from the data channel and the map, then reported.
        if (dataChannel != null) {
            dataChannel.removeParticipant(participant.getEndpoint().identifier());
        }
        conferenceParticipants.remove(participant.getEndpoint().identifier());
        invokeListener(ApplicationCallEventListener::onParticipantLeft, new ParticipantLeftEvent(participant));
    }

    private void handleParticipantJoinedDuringReconnect(Participant participant) {
        if (dataChannel != null) {
            dataChannel.addParticipant(participant.getEndpoint().identifier());
        }
        // A newcomer still JOINING emits joining; any other state emits joined.
        if (participant.getState() == ParticipantState.JOINING) {
            invokeListener(ApplicationCallEventListener::onParticipantJoining, new ParticipantJoiningEvent(participant));
        } else {
            invokeListener(ApplicationCallEventListener::onParticipantJoined, new ParticipantJoinedEvent(participant));
        }
    }

    private void handleParticipantChangesDuringReconnect(Participant participantBeforeReconnect, Participant participantAfterReconnect) {
        // A state change to JOINED emits joined; any other new state emits left followed by
        // joining.
        if (participantBeforeReconnect.getState() != participantAfterReconnect.getState()) {
            if (participantAfterReconnect.getState() == ParticipantState.JOINED) {
                invokeListener(ApplicationCallEventListener::onParticipantJoined, new ParticipantJoinedEvent(participantAfterReconnect));
            } else {
                invokeListener(ApplicationCallEventListener::onParticipantLeft, new ParticipantLeftEvent(participantAfterReconnect));
                invokeListener(ApplicationCallEventListener::onParticipantJoining, new ParticipantJoiningEvent(participantAfterReconnect));
            }
        }
        // Each mute, deaf, blind, connection or role flag that differs re-emits its event for the
        // new participant state.
        if (participantBeforeReconnect.getMedia().getAudio().getMuted() != participantAfterReconnect.getMedia().getAudio().getMuted()) {
            emitParticipantMutedEvent(participantAfterReconnect);
        }
        if (participantBeforeReconnect.getMedia().getAudio().getDeaf() != participantAfterReconnect.getMedia().getAudio().getDeaf()) {
            emitParticipantDeafEvent(participantAfterReconnect);
        }
        if (participantBeforeReconnect.getMedia().getVideo().getBlind() != participantAfterReconnect.getMedia().getVideo().getBlind()) {
            emitParticipantBlindEvent(participantAfterReconnect);
        }
        if (participantBeforeReconnect.isDisconnected() != participantAfterReconnect.isDisconnected()) {
            if (participantAfterReconnect.isDisconnected()) {
                invokeListener(ApplicationCallEventListener::onParticipantDisconnected, new ParticipantDisconnectedEvent(participantAfterReconnect));
            } else {
                invokeListener(ApplicationCallEventListener::onParticipantReconnected, new ParticipantReconnectedEvent(participantAfterReconnect));
            }
        }
        if (!Objects.equals(participantBeforeReconnect.getRole(), participantAfterReconnect.getRole())) {
            invokeListener(ApplicationCallEventListener::onParticipantRoleChanged, new ParticipantRoleChangedEvent(participantAfterReconnect));
        }
        // Stopped-talking is emitted for every participant present before and after the outage,
        // whatever its talking flag.
        invokeListener(ApplicationCallEventListener::onParticipantStoppedTalking, new ParticipantStoppedTalkingEvent(participantAfterReconnect));
    }

    private void muteInternal(boolean shouldMute) throws ActionFailedException {
        // Without an audio handler this throws MEDIA_ERROR before any state changes.
        if (audioMediaHandler == null) {
            throw new ActionFailedException(ErrorCode.MEDIA_ERROR);
        }
        audioMediaHandler.mute(shouldMute);

        // Updates the local participant, tells the server, then starts the energy monitor on mute
        // and stops it on unmute, when detection is enabled.
        Participant participant = conferenceParticipants.get(currentParticipantIdentity);
        if (participant != null) {
            participant.getMedia().getAudio().setMuted(shouldMute);
        }
        gateway.sendMessage(RequestFactory.mute(callId, shouldMute));

        if (options().getAudioOptions().isDetectTalkingWhileMuted() && audioEnergyMonitor != null) {
            if (shouldMute) {
                audioEnergyMonitor.start();
            } else {
                audioEnergyMonitor.stop();
            }
        }
    }

    /**
     * Calls muteInternal directly, skipping the role, reconnect and media status checks; a failure
     * is reported to the listener. Local video is removed with reason ROLE_CHANGED.
     */
    private void disableMedia() {
        if (!muted()) {
            try {
                muteInternal(true);
            } catch (ActionFailedException exception) {
                invokeListener(ApplicationCallEventListener::onError, new ErrorEvent(exception.getErrorCode()));
            }
        }
        if (hasCameraVideo()) {
            removeLocalCameraVideo(VideoRemovalReason.ROLE_CHANGED);
        }
        if (hasScreenShare()) {
            removeLocalScreenShareVideo(VideoRemovalReason.ROLE_CHANGED);
        }
    }

    protected void createAudioEnergyMonitor() {
        // Each time the monitor fires, the listener gets a talking-while-muted event.
        this.audioEnergyMonitor = new DefaultAudioEnergyMonitor(() -> invokeListener(
                ApplicationCallEventListener::onTalkingWhileMuted,
                new TalkingWhileMutedEvent()
        ));
    }

    private void updateCustomData(Map<String, String> customData) {
        // Null or empty data is ignored; otherwise the entries are merged into the options' map,
        // and keys already there are overwritten.
        if (customData == null || customData.isEmpty()) {
            return;
        }
        applicationCallOptions.getCustomData().putAll(customData);
    }
}
