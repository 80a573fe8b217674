/*
 * Routes the peer connection's new-track callback to a conferencing listener as an RtpTransceiver,
 * while ICE candidates, added streams, event-bus posts and the video flag go to the
 * PeerConnectionObserver base. Three constructors pick the wiring: a transceiver listener with no
 * stream listener, neither listener, or a stream listener with video forced to false. onTrack logs
 * and then hands delivery to Runner.runOnBackendThread, so the listener is not called directly on
 * the callback's thread.
 */
package com.brarotro.webrtc.sdk.impl.call.observer;

import com.brarotro.webrtc.sdk.api.event.EventListener;
import com.brarotro.webrtc.sdk.impl.util.Runner;

import org.greenrobot.eventbus.EventBus;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.RtpTransceiver;

public class ConferencingPeerConnectionObserver extends PeerConnectionObserver {
    /**
     * Null when built through either of the last two constructors, in which case onTrack only logs
     * and schedules an empty task.
     */
    private final EventListener<RtpTransceiver> mediaTrackListener;

    /**
     * The base gets a null stream listener here, so remote media arrives only through onTrack and
     * the transceiver listener.
     */
    public ConferencingPeerConnectionObserver(final EventListener<IceCandidate> iceCandidateListener,
                                              final EventListener<RtpTransceiver> mediaTrackListener,
                                              final EventBus eventBus,
                                              final boolean video) {
        super(iceCandidateListener, null, eventBus, video);
        this.mediaTrackListener = mediaTrackListener;
    }

    /**
     * Delegates with a null transceiver listener, leaving only ICE candidates and the base's own
     * handling active.
     */
    public ConferencingPeerConnectionObserver(final EventListener<IceCandidate> iceCandidateListener,
                                              final EventBus eventBus,
                                              final boolean video) {
        this(iceCandidateListener, null, eventBus, video);
    }

    /**
     * Stream-based wiring: the video flag is always false and no transceiver listener is set.
     */
    public ConferencingPeerConnectionObserver(final EventListener<IceCandidate> iceCandidateListener,
                                              final EventListener<MediaStream> addStreamListener,
                                              final EventBus eventBus) {
        super(iceCandidateListener, addStreamListener, eventBus, false);
        this.mediaTrackListener = null;
    }

    @Override
    public void onTrack(final RtpTransceiver transceiver) {
        LOGGER.info("[PC] onTrack called.");
        // The null check runs inside the task, so a backend task is queued even when no listener
        // was supplied.
        Runner.runOnBackendThread(() -> {
            if (mediaTrackListener != null) {
                mediaTrackListener.onEvent(transceiver);
            }
        });
    }

}
