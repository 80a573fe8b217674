/*
 * Samples WebRTC statistics from one peer connection on a background schedule and keeps a list of
 * per-interval deltas. Each run diffs a fresh cumulative snapshot against the previous one with
 * MediaStatsDiffUtil and appends the diff to periodicStats. When the diff's round-trip time is
 * non-zero, the run also derives a MOS and posts a network quality event. Sampling starts in the
 * constructor; stop ends it and reports call totals, which are fetched once and then cached.
 */
package com.brarotro.webrtc.sdk.impl.stats;

import com.brarotro.webrtc.sdk.api.stats.CallStats;
import com.brarotro.webrtc.sdk.api.stats.CallStatsListener;
import com.brarotro.webrtc.sdk.impl.event.network.RTCNetworkQualityChangedEvent;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.webrtc.PeerConnection;
import org.webrtc.RTCStats;

/**
 * Media quality monitor for peer connection.
 */
public class PeerConnectionMediaMonitor {

    private static final int MEDIA_STATS_COLLECTOR_PERIOD_IN_SECONDS = 5;
    private final PeerConnection peerConnection;
    private final EventBus eventBus;
    /**
     * Filled from background threads while getPeriodicStats returns this same list, so callers can
     * iterate it without locking.
     */
    private final List<CallStats> periodicStats;
    private final ScheduledExecutorService executor;
    private ScheduledFuture mediaStatsCollector;
    private CallStats totalCallStats;
    /**
     * Last full cumulative snapshot, not a diff; each interval's delta is measured against it.
     */
    private CallStats previousCallStats;
    private boolean isVideo;

    public PeerConnectionMediaMonitor(boolean isVideo, PeerConnection peerConnection,
                                      EventBus eventBus) {
        this.executor = Executors.newScheduledThreadPool(2);
        this.isVideo = isVideo;
        this.peerConnection = peerConnection;
        this.periodicStats = new CopyOnWriteArrayList<>();
        this.eventBus = eventBus;
        start();
    }

    public void stop(CallStatsListener callStatsListener) {
        if (mediaStatsCollector != null && !mediaStatsCollector.isDone()) {
            mediaStatsCollector.cancel(true);
        }
        executor.shutdown();
        getTotalMediaStats(callStatsListener);
    }

    public void getTotalMediaStats(CallStatsListener callStatsListener) {
        // The first total is cached and returned on every later call, even after setIsVideo; it is
        // only set inside the async callback, so calls made before it fires each query again.
        if (this.totalCallStats != null) {
            callStatsListener.handle(this.totalCallStats);
            return;
        }

        if (peerConnection == null) {
            callStatsListener.handle(null);
            return;
        }

        peerConnection.getStats(rtcStatsReport -> {
            this.totalCallStats = new CallStats(isVideo);
            Collection<RTCStats> stats = rtcStatsReport.getStatsMap().values();
            MediaStatsAdapter.extract(this.totalCallStats, stats);
            callStatsListener.handle(this.totalCallStats);
        });
    }

    public List<CallStats> getPeriodicStats() {
        return this.periodicStats;
    }

    private void start() {
        // With a fixed delay the first sample comes five seconds after construction, and each
        // later one five seconds after the previous run returns.
        this.mediaStatsCollector = executor.scheduleWithFixedDelay(this::collectMediaStats, MEDIA_STATS_COLLECTOR_PERIOD_IN_SECONDS, MEDIA_STATS_COLLECTOR_PERIOD_IN_SECONDS, TimeUnit.SECONDS);
    }

    private void collectMediaStats() {
        getMediaStats(periodicStats::add);
    }

    private void getMediaStats(CallStatsListener callStatsListener) {
        if (peerConnection == null || !isIceConnected(peerConnection.iceConnectionState())) {
            // Without an ICE connection no query is made, and the listener receives the stored
            // cumulative snapshot itself, or an empty one at first.
            if (previousCallStats == null) {
                previousCallStats = new CallStats(isVideo);
            }
            callStatsListener.handle(previousCallStats);
            return;
        }

        if (previousCallStats == null) {
            previousCallStats = new CallStats(isVideo);
        }

        peerConnection.getStats(rtcStatsReport -> {
            Collection<RTCStats> stats = rtcStatsReport.getStatsMap().values();
            CallStats currentCallStats = new CallStats(isVideo);
            MediaStatsAdapter.extract(currentCallStats, stats);

            CallStats diff = MediaStatsDiffUtil.getDiff(this.previousCallStats, currentCallStats, isVideo);
            // A zero round-trip time in the diff means no quality update: no MOS and no event. The
            // inputs come from audio remote stats only, even on video calls.
            if (diff.getCurrentRoundTripTime() != 0) {
                int currentRoundTripTime = diff.getCurrentRoundTripTime();
                int jitter = diff.getAudio().getRemote().getJitter();
                long packetsReceived = diff.getAudio().getRemote().getPacketsReceived();
                long packetsLost = diff.getAudio().getRemote().getPacketsLost();
                String codec = diff.getAudio().getCodec();
                NetworkQualityStatistics networkQualityStatistics = new NetworkQualityStatistics(currentRoundTripTime, jitter, packetsReceived, packetsLost, codec);
                diff.setMos(networkQualityStatistics.getMos());
                this.eventBus.post(new RTCNetworkQualityChangedEvent(networkQualityStatistics));
            }

            // Stored after diffing so the next interval is measured from this reading.
            this.previousCallStats = currentCallStats;
            callStatsListener.handle(diff);
        });
    }

    private boolean isIceConnected(PeerConnection.IceConnectionState iceConnectionState) {
        return PeerConnection.IceConnectionState.COMPLETED.equals(iceConnectionState) || PeerConnection.IceConnectionState.CONNECTED.equals(iceConnectionState);
    }

    public void setIsVideo(boolean isVideo) {
        this.isVideo = isVideo;
    }
}
