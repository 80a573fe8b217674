/*
 * Runs the caller side of a WebRTC call, with each step driven by an event-bus subscription. A
 * start event builds the peer connection on a backend thread, adds local audio (plus video when
 * enabled) and requests an SDP offer. A later local description event sends a call request through
 * the gateway and sets the status to CALLING. Ringing, remote description, ICE connected and
 * accepted events then move the call forward and notify the listener. The peer connection, tracks,
 * status and listener are inherited from DefaultCall and shared by all these handlers.
 */
package com.brarotro.webrtc.sdk.impl.call;

import com.brarotro.webrtc.sdk.api.ErrorCode;
import com.brarotro.webrtc.sdk.api.call.CallRequest;
import com.brarotro.webrtc.sdk.api.call.CallStatus;
import com.brarotro.webrtc.sdk.api.call.OutgoingCall;
import com.brarotro.webrtc.sdk.api.call.options.CallOptions;
import com.brarotro.webrtc.sdk.api.call.options.CallPhoneNumberOptions;
import com.brarotro.webrtc.sdk.api.call.options.RecordingOptions;
import com.brarotro.webrtc.sdk.impl.call.observer.CreateSdpObserver;
import com.brarotro.webrtc.sdk.impl.call.observer.DefaultSdpObserver;
import com.brarotro.webrtc.sdk.impl.event.EventFactory;
import com.brarotro.webrtc.sdk.impl.event.RTCDisconnectedEvent;
import com.brarotro.webrtc.sdk.impl.event.RTCErrorEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCCallAcceptedEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCCallRingingEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCHangupEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCIceConnectedEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCLocalDescriptionEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCRemoteDescriptionEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCStartCallEvent;
import com.brarotro.webrtc.sdk.impl.gateway.Gateway;
import com.brarotro.webrtc.sdk.impl.gateway.socket.RequestFactory;
import com.brarotro.webrtc.sdk.impl.model.User;
import com.brarotro.webrtc.sdk.impl.util.Runner;
import com.brarotro.webrtc.sdk.logging.Logger;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

public class DefaultOutgoingCall extends DefaultCall implements OutgoingCall {
    private static final Logger LOGGER = Logger.getLogger(DefaultOutgoingCall.class.getName());
    /**
     * Picks the request format: PSTN_CALL uses the phone number options, and any other action uses
     * callOptions.
     */
    private final Action action;
    /**
     * Only one of callOptions and callPhoneNumberOptions is set, depending on the constructor
     * used; the other stays null, and recordingOptions and createCallRequest rely on that.
     */
    private CallOptions callOptions;
    private CallPhoneNumberOptions callPhoneNumberOptions;
    /**
     * Overwritten by each remote description, and read when ICE connects to choose between
     * reporting early media and reporting establishment.
     */
    private boolean isEarlyMedia;

    /**
     * The destination is wrapped in a new User built from the request's destination, and the
     * listener is taken from the same request.
     */
    public DefaultOutgoingCall(Gateway gateway, EventBus eventBus, CallRequest callRequest, User source, CallOptions callOptions, Action action) {
        super(gateway, eventBus, callRequest.getContext(), source, new User(callRequest.getDestination()), callRequest.getToken());
        this.callOptions = callOptions;
        this.action = action;
        this.callEventListener = callRequest.getCallEventListener();
    }

    public DefaultOutgoingCall(Gateway gateway, EventBus eventBus, CallRequest callRequest, User source, CallPhoneNumberOptions callPhoneNumberOptions, Action action) {
        super(gateway, eventBus, callRequest.getContext(), source, new User(callRequest.getDestination()), callRequest.getToken());
        this.callPhoneNumberOptions = callPhoneNumberOptions;
        this.action = action;
        this.callEventListener = callRequest.getCallEventListener();
    }

    @Override
    public CallOptions callOptions() {
        return callOptions;
    }

    @Override
    public RecordingOptions recordingOptions() {
        // Falls back to the phone number options when callOptions is null, which means the call
        // came from the PSTN constructor.
        return callOptions != null ? callOptions.getRecordingOptions() : callPhoneNumberOptions.getRecordingOptions();
    }

    @Subscribe
    public void onRTCStartCallEvent(RTCStartCallEvent event) {
        LOGGER.info(String.format("[OUTGOING CALL] Received %s", event));
        startCall();
    }

    @Subscribe
    public void onRemoteSessionDescriptionEvent(RTCRemoteDescriptionEvent event) {
        LOGGER.info(String.format("[OUTGOING CALL] Received remote description %s", event));
        // Stored before the description is applied so the ICE handler sees the flag from the
        // latest remote description.
        isEarlyMedia = event.isEarlyMedia();
        setRemoteDescription(event.getSessionDescription());
    }

    @Subscribe
    public void onCallAccepted(RTCCallAcceptedEvent event) {
        LOGGER.info(String.format("[OUTGOING CALL] Received call accepted event %s", event));
        // Starts the established-call timing and the peer connection monitor before the listener
        // is told.
        callDuration.setCallEstablished();
        createPeerConnectionMonitor();
        if (callEventListener != null) {
            callEventListener.onEstablished(EventFactory.callEstablished(localVideoTrack, remoteVideoTrack));
        }
    }

    @Subscribe
    public void onLocalDescriptionEvent(RTCLocalDescriptionEvent event) {
        LOGGER.info(String.format("[OUTGOING CALL] Received local description %s", event));
        // Status becomes CALLING as soon as the offer is ready, before the request goes out.
        callStatus = CallStatus.CALLING;
        gateway.sendMessage(createCallRequest(event.getSessionDescription()));
    }

    @Subscribe
    public void onRTCCallRingingEvent(RTCCallRingingEvent event) {
        LOGGER.info(String.format("[OUTGOING CALL] Received %s", event));
        callStatus = CallStatus.RINGING;
        if (callEventListener != null) {
            callEventListener.onRinging(EventFactory.callRinging());
        }
    }

    @Subscribe
    public void onRTCDisconnectedEvent(RTCDisconnectedEvent event) {
        LOGGER.info(String.format("[OUTGOING CALL] Received %s", event));
        // Only a disconnect while still INITIALIZING becomes a hangup with a connection error; a
        // disconnect in any later status is not acted on here.
        if (CallStatus.INITIALIZING.equals(callStatus)) {
            eventBus.post(new RTCHangupEvent(ErrorCode.EC_CONNECTION_ERROR));
        }
    }

    @Override
    @Subscribe
    public void onRTCIceConnectedEvent(RTCIceConnectedEvent event) {
        LOGGER.info(String.format("[OUTGOING CALL] Received %s", event));
        isIceConnected = true;
        // Capture starts at the default 640x480 at 30 fps only when local video is wanted, a
        // capturer exists and no call update is in progress.
        if (hasLocalVideo() && localVideoCapturer != null && callUpdateStatus == CallUpdateStatus.IDLE) {
            localVideoCapturer.startCapture(RTCCallProperties.DEFAULT_VIDEO_WIDTH, RTCCallProperties.DEFAULT_VIDEO_HEIGHT, RTCCallProperties.DEFAULT_VIDEO_FRAMERATE);
        }
        if (callEventListener != null) {
            // With early media the status is set to ESTABLISHED and onEarlyMedia fires instead of
            // the established event; this whole branch runs only when a listener is registered.
            if (isEarlyMedia) {
                callFlowManager.beforeEstablished();
                callStatus = CallStatus.ESTABLISHED;
                callEventListener.onEarlyMedia(EventFactory.callEarlyMedia());
            } else {
                emitCallEstablishedEvent();
            }
        }
    }

    private String createCallRequest(SessionDescription sessionDescription) {
        String identity = destination.getIdentity();
        String description = sessionDescription.description;
        String actionName = action.getName();
        // PSTN calls read the caller number, recording and viber flag from callPhoneNumberOptions,
        // which must be non-null for this action.
        if (Action.PSTN_CALL.getName().equals(actionName)) {
            String from = callPhoneNumberOptions.getFrom();
            RecordingOptions recordingOptions = callPhoneNumberOptions.getRecordingOptions();
            boolean viber = callPhoneNumberOptions.getViber();
            return RequestFactory.callPSTN(actionName, callIdentifier, identity, description, from, recordingOptions, viber);
        }
        // Every non-PSTN action reads callOptions, so it must have been built with the CallOptions
        // constructor.
        Map<String, String> customData = callOptions.getCustomData();
        RecordingOptions recordingOptions = callOptions.getRecordingOptions();
        return RequestFactory.call(actionName, callIdentifier, identity, description, customData, recordingOptions);
    }

    private void startCall() {
        // Setup runs off the caller's thread; any exception is logged and turned into an
        // RTCErrorEvent with EC_WEBRTC_ERROR instead of being thrown.
        Runner.runOnBackendThread(() -> {
            try {
                createPeerConnection();
                peerConnection.addTrack(createLocalAudioTrack());
                if (hasLocalVideo()) {
                    createLocalVideoTrack();
                    // Video goes through a transceiver kept in videoRtpTransceiver, while audio is
                    // added as a plain track.
                    videoRtpTransceiver = peerConnection.addTransceiver(localVideoTrack);
                }
                createOffer(peerConnection);
            } catch (Exception e) {
                LOGGER.error(String.format("Starting call failed with error: %s", e.getMessage()));
                eventBus.post(new RTCErrorEvent(ErrorCode.EC_WEBRTC_ERROR));
            }
        });
    }

    private void createOffer(PeerConnection peerConnection) {
        // The offer uses empty constraints; the observer is given the event bus and the peer
        // connection to handle the result.
        peerConnection.createOffer(new CreateSdpObserver(eventBus, peerConnection), new MediaConstraints());
    }


    private void setRemoteDescription(SessionDescription sessionDescription) {
        Runner.runOnBackendThread(() -> {
            peerConnection.setRemoteDescription(new DefaultSdpObserver() {
                @Override
                public void onSetSuccess() {
                    // During first setup the status is IDLE, so success does nothing more; only a
                    // pending call update gets its response handled.
                    if (callUpdateStatus != CallUpdateStatus.IDLE) {
                        handleCallUpdateResponse();
                    }
                }
            }, sessionDescription);
            // Remote candidates are handled right after the set is requested, on the same thread,
            // without waiting for onSetSuccess.
            handleRemoteCandidates();
        });
    }
}
