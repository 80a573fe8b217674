/*
 * Answers an incoming application call in two halves that can arrive in either order: the user's
 * accept or decline, stored as one Runnable, and the caller's offer, stored by
 * setRemoteDescription. Whichever half comes second hands the Runnable to
 * Runner.runOnBackendThread. Both paths are synchronized on the call, so the Runnable is handed
 * over at most once. An accept copies its options, creates the data channel and defers
 * negotiateCall. A decline defers a status change, a decline request and a disconnect event.
 */
package com.brarotro.webrtc.sdk.impl.call;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brarotro.webrtc.sdk.api.call.IncomingApplicationCall;
import com.brarotro.webrtc.sdk.api.model.CallStatus;
import com.brarotro.webrtc.sdk.api.model.DeclineType;
import com.brarotro.webrtc.sdk.api.model.ErrorCode;
import com.brarotro.webrtc.sdk.api.options.ApplicationCallOptions;
import com.brarotro.webrtc.sdk.api.options.DeclineOptions;
import com.brarotro.webrtc.sdk.impl.call.observer.DefaultSdpObserver;
import com.brarotro.webrtc.sdk.impl.event.rtc.RTCDisconnectEvent;
import com.brarotro.webrtc.sdk.impl.gateway.Gateway;
import com.brarotro.webrtc.sdk.impl.gateway.socket.RequestFactory;
import com.brarotro.webrtc.sdk.impl.model.Media;
import com.brarotro.webrtc.sdk.impl.util.Runner;
import com.brarotro.webrtc.sdk.logging.Logger;

import org.greenrobot.eventbus.EventBus;
import org.webrtc.SessionDescription;

/**
 * Incoming application call. It rings until accepted or declined; an answer given before the
 * caller's offer has arrived is held and carried out by setRemoteDescription.
 */
public class DefaultIncomingApplicationCall extends DefaultApplicationCall implements IncomingApplicationCall {
    private static final Logger LOGGER = Logger.getLogger(DefaultIncomingApplicationCall.class.getName());

    @NonNull
    private final String from;
    @Nullable
    private final String fromDisplayName;
    /**
     * The caller's offer. negotiateCall passes this field to the audio peer connection, so the
     * answer must not run while it is null; answer and setRemoteDescription ensure it does not.
     */
    @Nullable
    private SessionDescription remoteDescription;
    /**
     * The accept or decline chosen by the user; null while the call is unanswered.
     */
    @Nullable
    private Runnable answer;

    /**
     * Passes null where DefaultOutgoingApplicationCall passes its event listener, and
     * default-built options until accept replaces them. The status is then forced to RINGING so
     * that accept and decline pass their guards.
     */
    public DefaultIncomingApplicationCall(
            @NonNull Gateway gateway,
            @NonNull EventBus eventBus,
            @NonNull Context context,
            @NonNull String callId,
            @NonNull String from,
            @Nullable String fromDisplayName,
            @NonNull String destinationIdentity,
            @NonNull String callsConfigurationId) {
        super(gateway, eventBus, context, null, ApplicationCallOptions.builder().build(), destinationIdentity, callsConfigurationId, callId);
        this.from = from;
        this.fromDisplayName = fromDisplayName;
        this.callStatus = CallStatus.RINGING;
    }

    @Override
    public @NonNull String from() {
        return from;
    }

    @Override
    public @Nullable String fromDisplayName() {
        return fromDisplayName;
    }

    @Override
    public void accept() {
        accept(applicationCallOptions);
    }

    /**
     * Only the first answer of a ringing call counts.
     */
    @Override
    public synchronized void accept(@NonNull ApplicationCallOptions options) {
        // A second accept, an accept after a decline, or an accept after the status has left
        // RINGING returns silently; decline followed by accept keeps the decline.
        if (answer != null || callStatus != CallStatus.RINGING) {
            return;
        }
        applicationCallOptions = options;
        localCameraOrientation = options.getVideoOptions().getCameraOrientation();
        audioQualityMode = options.getAudioOptions().getAudioQualityMode();
        // Video filters are applied only on Android 10 (API 29) and later; on older versions the
        // filter in the options is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setVideoFilter(options.getVideoOptions().getVideoFilter());
        }
        createDataChannel();
        answer(() -> negotiateCall(options));
    }

    @Override
    public void decline() {
        decline(DeclineOptions.builder().build());
    }

    /**
     * Like hangup, the call ends locally without waiting for the server.
     */
    @Override
    public synchronized void decline(@NonNull DeclineOptions options) {
        if (answer != null || callStatus != CallStatus.RINGING) {
            return;
        }
        // A decline also waits for the caller's offer: one given before the offer arrives sends
        // nothing until setRemoteDescription runs it.
        answer(() -> {
            callStatus = CallStatus.FINISHING;
            gateway.sendMessage(RequestFactory.declineApplicationCall(callId, DeclineType.DECLINE, null, options.isDeclineOnAllDevices()));
            eventBus.post(new RTCDisconnectEvent(ErrorCode.NORMAL_HANGUP));
        });
    }

    /**
     * Stores the caller's offer and carries out an answer that was waiting for it.
     */
    public synchronized void setRemoteDescription(@NonNull SessionDescription sessionDescription) {
        // Evaluated before the field is overwritten, so it is true only for the first offer while
        // an answer is waiting. A repeated offer replaces the field without rerunning the answer;
        // with no answer yet, answer runs it later.
        boolean held = remoteDescription == null && answer != null;
        remoteDescription = sessionDescription;
        if (held) {
            run(answer);
        }
    }

    private void answer(Runnable answer) {
        this.answer = answer;
        if (remoteDescription != null) {
            run(answer);
        }
    }

    /**
     * Any exception from the answer is logged and passed to handleCallFlowError with true; the
     * outgoing start path passes false.
     */
    private void run(Runnable answer) {
        Runner.runOnBackendThread(() -> {
            try {
                answer.run();
            } catch (Exception e) {
                LOGGER.error(String.format("Answering incoming call failed with error: %s", e.getMessage()));
                handleCallFlowError(e.getMessage(), true);
            }
        });
    }

    /**
     * Local media first, then the caller's offer, the answer and "application_call_accept". Local
     * audio is sent on the audio transceiver the offer created. ICE candidates buffered so far are
     * applied once the offer is set.
     */
    @Override
    protected void negotiateCall(ApplicationCallOptions options) {
        createLocalAudioStream(options);
        if (options.isVideo()) {
            createLocalVideoStream();
        }
        audioPeerConnection.getPeerConnection().setRemoteDescription(new DefaultSdpObserver() {
            @Override
            public void onSetSuccess() {
                // The success callback can run after the audio peer connection has been cleared;
                // it then logs and returns without sending an answer.
                if (audioPeerConnection == null) {
                    LOGGER.error("[APPLICATION CALL] Cannot create answer. Audio peer connection does not exist.");
                    return;
                }
                // The order matters: the transceiver steps run only after the offer is set,
                // candidates are applied only once a remote description exists, and the local
                // answer is sent last.
                audioMediaHandler.setTransceiver();
                audioMediaHandler.updateTransceiverSenderTrack();
                setRemoteCandidates();
                // Media receives the inverse of the audio flag as its first argument: accepting
                // with audio true passes false, and with audio false passes true.
                sendLocalAudioDescription(false, true, sdp -> RequestFactory.acceptApplicationCall(callId, sdp,
                        new Media(!options.isAudio(), options.isVideo()), options.isAutoReconnect()));
            }

            @Override
            public void onSetFailure(String error) {
                LOGGER.error(String.format("[APPLICATION CALL] Failed to set remote description on audio peer connection. %s", error));
                handleCallFlowError(error, true);
            }
        }, remoteDescription);
    }
}
