/*
 * Drives the callee side of a call that arrives ringing. The caller's session description comes
 * with the call or later through setRemoteDescription. An accept or decline given before it
 * arrives is stored and carried out once it does. A timer hangs up if it is still missing after
 * three seconds. Accepting builds the peer connection on the backend thread, applies the
 * description, adds local media and creates an answer. The local description arriving over the bus
 * goes to the gateway as the accept message. Declining sends a decline and posts a busy hangup.
 */
package com.brarotro.webrtc.sdk.impl.call;

import android.content.Context;

import com.brarotro.webrtc.sdk.api.ErrorCode;
import com.brarotro.webrtc.sdk.api.call.CallStatus;
import com.brarotro.webrtc.sdk.api.call.IncomingCall;
import com.brarotro.webrtc.sdk.api.call.options.CallOptions;
import com.brarotro.webrtc.sdk.api.call.options.RecordingOptions;
import com.brarotro.webrtc.sdk.api.call.options.VideoOptions;
import com.brarotro.webrtc.sdk.impl.call.observer.CreateSdpObserver;
import com.brarotro.webrtc.sdk.impl.call.observer.DefaultSdpObserver;
import com.brarotro.webrtc.sdk.impl.event.RTCErrorEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCHangupEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCLocalDescriptionEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCRemoteDescriptionEvent;
import com.brarotro.webrtc.sdk.impl.gateway.Gateway;
import com.brarotro.webrtc.sdk.impl.gateway.socket.RequestFactory;
import com.brarotro.webrtc.sdk.impl.model.User;
import com.brarotro.webrtc.sdk.impl.util.Runner;
import com.brarotro.webrtc.sdk.logging.Logger;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.RtpTransceiver;
import org.webrtc.SessionDescription;

public class DefaultIncomingCall extends DefaultCall implements IncomingCall {

    private static final Logger LOGGER = Logger.getLogger(DefaultIncomingCall.class.getName());

    /**
     * 3000 ms: how long a call without a remote description waits before it is hung up.
     */
    private static final int DELAY = 3000;
    private SessionDescription remoteDescription;
    /**
     * Answer given while the remote description is missing; PENDING until then. accept() moves the
     * call to CONNECTING, so a later decline is ignored, while a deferred decline leaves it
     * RINGING, so a later accept replaces DECLINED with ACCEPTED.
     */
    private IncomingCallAnswer incomingCallAnswer = IncomingCallAnswer.PENDING;
    /**
     * Whether the incoming call offered video, as given at construction; reported by
     * hasRemoteVideo() while the call is still being set up.
     */
    private final boolean hasRemoteVideo;
    private CallOptions callOptions;

    public DefaultIncomingCall(String callId,
                               String correlationId,
                               User from,
                               User to,
                               Context context,
                               boolean hasRemoteVideo,
                               RecordingOptions recordingOptions,
                               Map<String, String> customData,
                               SessionDescription remoteSessionDescription,
                               Gateway gateway,
                               EventBus eventBus,
                               String token) {
        // Every incoming call starts in RINGING, the only state from which accept and decline act.
        super(gateway, eventBus, context, from, to, new CallIdentifier(callId, correlationId), CallStatus.RINGING, token);
        this.hasRemoteVideo = hasRemoteVideo;
        // Initial options mirror the offer: a call offering video starts with video true and
        // default video options.
        this.callOptions = callOptions(hasRemoteVideo, VideoOptions.builder().build(), recordingOptions, customData);
        if (remoteSessionDescription != null) {
            this.remoteDescription = remoteSessionDescription;
        } else {
            // Only calls created without a description get the timeout; the shorter constructor
            // passes null and so always takes this branch.
            scheduleRemoteDescriptionCheck();
        }
    }

    public DefaultIncomingCall(String callId,
                               String correlationId,
                               User from,
                               User to,
                               Context context,
                               boolean hasRemoteVideo,
                               RecordingOptions recordingOptions,
                               Map<String, String> customData,
                               Gateway gateway,
                               EventBus eventBus,
                               String token) {
        this(callId, correlationId, from, to, context, hasRemoteVideo, recordingOptions, customData, null, gateway, eventBus, token);
    }

    @Override
    public void accept() {
        if (callStatus != CallStatus.RINGING) {
            return;
        }

        callStatus = CallStatus.CONNECTING;
        // With the description at hand the answer starts now; otherwise setRemoteDescription
        // starts it later.
        if (remoteDescription != null) {
            acceptIncomingCall();
        } else {
            incomingCallAnswer = IncomingCallAnswer.ACCEPTED;
        }
    }

    @Override
    public void accept(CallOptions callOptions) {
        // options that are not given here keep the values the call already had
        this.callOptions = callOptions(callOptions.isVideo(),
                callOptions.getVideoOptions() != null ? callOptions.getVideoOptions() : this.callOptions.getVideoOptions(),
                callOptions.getRecordingOptions() != null ? callOptions.getRecordingOptions() : this.callOptions.getRecordingOptions(),
                callOptions.getCustomData() != null ? callOptions.getCustomData() : this.callOptions.getCustomData());
        // The video flag always comes from the argument; the merged options are stored even when
        // the call is no longer ringing, in which case accept() then returns without acting.
        accept();
    }

    @Override
    public void decline() {
        // Only a ringing call can be declined, as in accept(); repeated or late declines do
        // nothing.
        if (callStatus != CallStatus.RINGING) {
            return;
        }

        // Deferred like accept; the status stays RINGING until the decline is carried out.
        if (remoteDescription != null) {
            declineIncomingCall();
        } else {
            incomingCallAnswer = IncomingCallAnswer.DECLINED;
        }
    }

    @Override
    public CallOptions callOptions() {
        return this.callOptions;
    }

    @Override
    public boolean hasRemoteVideo() {
        // In CALLING, RINGING and CONNECTING the flag from construction is reported; in any other
        // state the superclass decides.
        if (callStatus == CallStatus.CALLING || callStatus == CallStatus.RINGING || callStatus == CallStatus.CONNECTING) {
            return hasRemoteVideo;
        }
        return super.hasRemoteVideo();
    }

    @Override
    public RecordingOptions recordingOptions() {
        return this.callOptions.getRecordingOptions();
    }

    @Subscribe
    public void onRTCLocalDescriptionEvent(RTCLocalDescriptionEvent event) {
        LOGGER.info(String.format("[INCOMING CALL] Received local description %s", event));
        gateway.sendMessage(RequestFactory.accept(callIdentifier, event.getSessionDescription().description));
    }

    @Subscribe
    public void onRemoteSessionDescriptionEvent(RTCRemoteDescriptionEvent event) {
        LOGGER.info(String.format("[INCOMING CALL] Received remote description %s", event));
        // Applied to the existing peer connection; when a call update is under way (status not
        // IDLE), the update response handling follows.
        peerConnection.setRemoteDescription(new DefaultSdpObserver(), event.getSessionDescription());
        if (callUpdateStatus != CallUpdateStatus.IDLE) {
            handleCallUpdateResponse();
        }
    }

    /**
     * Stores the description and carries out a stored answer; with PENDING nothing more happens
     * here, and a later accept or decline acts at once.
     */
    public void setRemoteDescription(SessionDescription remoteDes) {
        this.remoteDescription = remoteDes;
        if (incomingCallAnswer.equals(IncomingCallAnswer.ACCEPTED)) {
            acceptIncomingCall();
        } else if (incomingCallAnswer.equals(IncomingCallAnswer.DECLINED)) {
            declineIncomingCall();
        }
    }

    private void acceptIncomingCall() {
        // Setup runs off the calling thread, and the remote description is applied only after the
        // connection and the local audio track exist.
        Runner.runOnBackendThread(() -> {
            try {
                createPeerConnection();
                peerConnection.addTrack(createLocalAudioTrack());
                setRemoteDescriptionAndCreateAnswer(peerConnection, remoteDescription);
            } catch (Exception ex) {
                LOGGER.error(String.format("Accepting incoming call failed with error: %s", ex.getMessage()));
                eventBus.post(new RTCErrorEvent(ErrorCode.EC_WEBRTC_ERROR));
            }
        });
    }

    private void scheduleRemoteDescriptionCheck() {
        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                if (remoteDescription == null) {
                    eventBus.post(new RTCHangupEvent(ErrorCode.EC_CALL_TERMINATED));
                }
                timer.cancel();
            }
        };
        // Fires once after DELAY and posts a hangup only if no description has been set by then;
        // the timer's thread then ends.
        timer.schedule(timerTask, DELAY);
    }


    private void declineIncomingCall() {
        // FINISHING is set before the flow manager and gateway are told, so a repeated decline or
        // accept finds the call no longer ringing.
        callStatus = CallStatus.FINISHING;
        callFlowManager.afterFinished();
        gateway.sendMessage(RequestFactory.decline(callIdentifier));
        // The hangup reason is EC_VOICE_USER_BUSY, whether the decline was immediate or deferred.
        eventBus.post(new RTCHangupEvent(ErrorCode.EC_VOICE_USER_BUSY));
    }

    private void setRemoteDescriptionAndCreateAnswer(PeerConnection peerConnection, SessionDescription remoteDescription) {
        peerConnection.setRemoteDescription(new DefaultSdpObserver() {
                                                @Override
                                                public void onSetSuccess() {
                                                    // A video transceiver is looked up only when the
                                                    // offer's SDP contains a video media line.
                                                    if (remoteDescription.description.contains("m=video")) {
                                                        videoRtpTransceiver = getVideoRtpTransceiver();
                                                    }
                                                    if (hasLocalVideo()) {
                                                        // Switched to SEND_RECV so the local video track set
                                                        // below is sent as well as remote video received.
                                                        videoRtpTransceiver.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_RECV);
                                                        createLocalVideoTrack();
                                                        videoRtpTransceiver.getSender().setTrack(localVideoTrack, true);
                                                    }
                                                    // Runs only after the remote description is applied,
                                                    // the point from which a peer connection accepts
                                                    // remote ICE candidates.
                                                    handleRemoteCandidates();
                                                    // The answer is created with empty constraints, and
                                                    // its result goes to a CreateSdpObserver holding
                                                    // this bus and connection.
                                                    peerConnection.createAnswer(new CreateSdpObserver(eventBus, peerConnection), new MediaConstraints());
                                                }
                                            }
                , remoteDescription);
    }

    private CallOptions callOptions(boolean video, VideoOptions videoOptions, RecordingOptions recordingOptions, Map<String, String> customData) {
        return CallOptions.builder()
                .video(video)
                .videoOptions(videoOptions)
                .recordingOptions(recordingOptions)
                .customData(customData)
                .build();
    }

}
