/*
 * Adapts peer connection callbacks to the SDK's listeners and event bus. Each local ICE candidate
 * goes to the candidate listener, and a null is sent to it once gathering completes. An ICE
 * connection change to CONNECTED posts a connected event carrying the video flag, whether a data
 * channel listener was given, and the type, while FAILED posts a failed event. Remote data
 * channels reach their listener on the callback thread, whereas added tracks and transceivers are
 * handed to their listeners on the backend thread. Signalling and renegotiation changes are only
 * logged, and the remaining callbacks are ignored.
 */
package com.brarotro.webrtc.sdk.impl.call.observer;

import androidx.annotation.Nullable;

import com.brarotro.webrtc.sdk.api.event.listener.EventListener;
import com.brarotro.webrtc.sdk.impl.event.call.RTCIceConnectedEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCIceFailedEvent;
import com.brarotro.webrtc.sdk.impl.util.Runner;
import com.brarotro.webrtc.sdk.logging.Logger;

import org.greenrobot.eventbus.EventBus;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;

public class PeerConnectionObserver implements PeerConnection.Observer {

    protected static final Logger LOGGER = Logger.getLogger(PeerConnectionObserver.class.getName());

    /**
     * Every constructor requires this listener, and it is called without a null check, so it must
     * not be null.
     */
    private final EventListener<IceCandidate> iceCandidateListener;
    private final EventListener<RtpTransceiver> transceiverListener;
    private final EventListener<MediaStream> mediaStreamListener;
    /**
     * Whether this is null is also reported in the connected event, so passing it both enables
     * onDataChannel delivery and changes that event's flag.
     */
    private final EventListener<DataChannel> dataChannelEventListener;
    private final EventBus eventBus;

    /**
     * The video flag and type are only copied into the connected event and are not used otherwise.
     */
    private final boolean video;
    @Nullable
    private final String type;

    /**
     * The other constructors delegate here, passing null for the listeners they omit, and false
     * with a null type where video and type are absent.
     */
    public PeerConnectionObserver(
            EventListener<IceCandidate> iceCandidateListener,
            EventListener<RtpTransceiver> transceiverListener,
            EventListener<MediaStream> mediaStreamListener,
            EventListener<DataChannel> dataChannelEventListener,
            EventBus eventBus,
            boolean video,
            @Nullable String type) {
        this.iceCandidateListener = iceCandidateListener;
        this.transceiverListener = transceiverListener;
        this.mediaStreamListener = mediaStreamListener;
        this.dataChannelEventListener = dataChannelEventListener;
        this.eventBus = eventBus;
        this.video = video;
        this.type = type;
    }

    public PeerConnectionObserver(
            final EventListener<IceCandidate> iceCandidateListener,
            final EventListener<RtpTransceiver> transceiverListener,
            final EventBus eventBus,
            boolean video,
            String type) {
        this(iceCandidateListener, transceiverListener, null, null, eventBus, video, type);
    }

    public PeerConnectionObserver(
            final EventListener<IceCandidate> iceCandidateListener, EventBus eventBus, boolean video, String type) {
        this(iceCandidateListener, null, null, null, eventBus, video, type);
    }

    public PeerConnectionObserver(
            final EventListener<IceCandidate> iceCandidateListener, EventBus eventBus) {
        this(iceCandidateListener, null, null, null, eventBus, false, null);
    }

    /**
     * Used when a data channel is expected, so connected events report the data channel flag as
     * true.
     */
    public PeerConnectionObserver(
            final EventListener<IceCandidate> iceCandidateListener,
            final EventListener<DataChannel> dataChannelEventListener,
            EventBus eventBus) {
        this(iceCandidateListener, null, null, dataChannelEventListener, eventBus, false, null);
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        LOGGER.info(String.format("[PC] Signalling state changed to %s", signalingState.name()));
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        LOGGER.info(String.format("[PC] Ice connection changed: %s", iceConnectionState.name()));
        if (PeerConnection.IceConnectionState.CONNECTED.equals(iceConnectionState)) {
            eventBus.post(new RTCIceConnectedEvent(video, dataChannelEventListener != null, type));
        }
        // Any other state, such as DISCONNECTED or CLOSED, only produces the log line.
        if (PeerConnection.IceConnectionState.FAILED.equals(iceConnectionState)) {
            eventBus.post(new RTCIceFailedEvent());
        }
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
        // Ignore
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        if (iceGatheringState.equals(PeerConnection.IceGatheringState.COMPLETE)) {
            LOGGER.info("[PC] Sending last ICE.");
            // A null candidate signals the end of gathering, so the listener must accept null.
            iceCandidateListener.onEvent(null);
        }
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        LOGGER.info(String.format("[PC] Sending ICE: %s", iceCandidate));
        iceCandidateListener.onEvent(iceCandidate);
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
        // Ignore
    }

    @Override
    public void onAddStream(MediaStream mediaStream) {
        // Ignore
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
        // Ignore
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
        LOGGER.info("[PC] onDataChannel called.");
        // A null listener makes this a no-op, as for the track callbacks.
        if (dataChannelEventListener != null) {
            dataChannelEventListener.onEvent(dataChannel);
        }
    }

    @Override
    public void onRenegotiationNeeded() {
        // No new offer is started here; the need is only logged.
        LOGGER.info("[PC] Renegotiation needed.");
    }

    @Override
    public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
        LOGGER.info("[PC] Stream added.");
        // The listener runs on the backend thread. Only the first stream is passed on; a track
        // that comes with no stream has none to pass.
        Runner.runOnBackendThread(() -> {
            if(mediaStreamListener != null && mediaStreams.length > 0) {
                mediaStreamListener.onEvent(mediaStreams[0]);
            }
        });
    }

    @Override
    public void onTrack(final RtpTransceiver transceiver) {
        LOGGER.info("[PC] Transceiver added.");
        // As in onAddTrack, delivery happens later on the backend thread, and without a
        // transceiver listener the transceiver is dropped.
        Runner.runOnBackendThread(() -> {
            if(transceiverListener != null) {
                transceiverListener.onEvent(transceiver);
            }
        });
    }
}
