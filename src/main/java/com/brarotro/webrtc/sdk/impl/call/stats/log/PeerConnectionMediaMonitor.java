/*
 * Polls a PeerConnection every five seconds on a scheduled executor. Each cumulative WebRTC stats
 * report is turned into per-interval CallStats through MediaStatsDiffUtil and appended to
 * periodicStats. When an interval has a nonzero round-trip time, an MOS is computed from the audio
 * remote figures, stored in the diff, and posted on the EventBus as a network quality event.
 * Polling starts in the constructor. stop cancels polling, shuts the executor down, then reports
 * whole-call totals, which are fetched once and cached. previousCallStats is the baseline carried
 * from one poll to the next.
 */
package com.brarotro.webrtc.sdk.impl.call.stats.log;

import com.brarotro.webrtc.sdk.api.call.stats.CallStats;
import com.brarotro.webrtc.sdk.api.call.stats.CallStatsListener;
import com.brarotro.webrtc.sdk.impl.call.stats.MediaStatsAdapter;
import com.brarotro.webrtc.sdk.impl.call.stats.MediaStatsDiffUtil;
import com.brarotro.webrtc.sdk.impl.event.call.RTCNetworkQualityChangedEvent;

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

public class PeerConnectionMediaMonitor {

    private static final int MEDIA_STATS_COLLECTOR_PERIOD_IN_SECONDS = 5;
    /**
     * Only one periodic task is scheduled on this pool; the getStats callbacks themselves arrive
     * on WebRTC's own thread.
     */
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);

    private final PeerConnection peerConnection;
    private final EventBus eventBus;
    private final List<CallStats> periodicStats;
    private ScheduledFuture mediaStatsCollector;
    /**
     * Set on the first successful total fetch; every later call returns this same object, even if
     * the call goes on.
     */
    private CallStats totalCallStats;
    /**
     * Latest raw cumulative snapshot, used as the subtraction baseline for the next poll.
     */
    private CallStats previousCallStats;
    private boolean isVideo;

    public PeerConnectionMediaMonitor(boolean isVideo, PeerConnection peerConnection, EventBus eventBus) {

        this.isVideo = isVideo;
        this.peerConnection = peerConnection;
        this.periodicStats = new CopyOnWriteArrayList<>();
        this.eventBus = eventBus;

        start();
    }

    /**
     * Cancels with interruption, then shuts the executor so no further polls run, then reports
     * totals read directly from the peer connection rather than summed from periodicStats.
     */
    public void stop(CallStatsListener callStatsListener) {
        if (mediaStatsCollector != null && !mediaStatsCollector.isDone()) {
            mediaStatsCollector.cancel(true);
        }
        executor.shutdown();
        getTotalMediaStats(callStatsListener);
    }

    public void getTotalMediaStats(CallStatsListener callStatsListener) {

        if (totalCallStats != null) {
            callStatsListener.handle(totalCallStats);
            return;
        }

        // With no peer connection and no cached totals, the listener receives null.
        if (peerConnection == null) {
            callStatsListener.handle(null);
            return;
        }

        // getStats is asynchronous, so the listener is called later from the stats callback, not
        // before this method returns.
        peerConnection.getStats(rtcStatsReport -> {

            totalCallStats = new CallStats(isVideo);
            Collection<RTCStats> stats = rtcStatsReport.getStatsMap().values();

            MediaStatsAdapter.extract(totalCallStats, stats);

            callStatsListener.handle(totalCallStats);
        });
    }

    public List<CallStats> getPeriodicStats() {
        return periodicStats;
    }

    private void start() {
        // The first poll runs five seconds after construction. Each later one starts five seconds
        // after the previous collectMediaStats returns, which happens as soon as the asynchronous
        // stats request is issued.
        mediaStatsCollector = executor.scheduleWithFixedDelay(this::collectMediaStats, MEDIA_STATS_COLLECTOR_PERIOD_IN_SECONDS, MEDIA_STATS_COLLECTOR_PERIOD_IN_SECONDS, TimeUnit.SECONDS);
    }

    private void collectMediaStats() {

        // Collect stats every X seconds and add them into periodic stats list
        getMediaStats(periodicStats::add);
    }

    private void getMediaStats(CallStatsListener callStatsListener) {

        // When ICE is not connected, or there is no peer connection, the listener receives the
        // baseline object itself instead of a diff. An empty baseline is created first if none
        // exists yet.
        if (peerConnection == null || !isIceConnected(peerConnection.iceConnectionState())) {

            if (previousCallStats == null) {
                previousCallStats = new CallStats(isVideo);
            }

            callStatsListener.handle(previousCallStats);
            return;
        }

        // On the first connected poll the diff is taken against a freshly constructed CallStats.
        if (previousCallStats == null) {
            previousCallStats = new CallStats(isVideo);
        }

        peerConnection.getStats(rtcStatsReport -> {

            Collection<RTCStats> stats = rtcStatsReport.getStatsMap().values();

            CallStats currentCallStats = new CallStats(isVideo);
            MediaStatsAdapter.extract(currentCallStats, stats);

            CallStats diff = MediaStatsDiffUtil.getDiff(previousCallStats, currentCallStats, isVideo);

            // Network quality is only evaluated when a round trip time is available
            if (diff.getCurrentRoundTripTime() != 0) {
                // All MOS inputs come from the audio remote side of the diff, so packet counts
                // cover only this interval, while jitter and round-trip time are current readings.
                int currentRoundTripTime = diff.getCurrentRoundTripTime();
                int jitter = diff.getAudio().getRemote().getJitter();
                long packetsReceived = diff.getAudio().getRemote().getPacketsReceived();
                long packetsLost = diff.getAudio().getRemote().getPacketsLost();
                String codec = diff.getAudio().getCodec();
                NetworkQualityStatistics networkQualityStatistics = new NetworkQualityStatistics(currentRoundTripTime, jitter, packetsReceived, packetsLost, codec);
                diff.setMos(networkQualityStatistics.getMos());

                // The event is posted on every poll with a nonzero round-trip time, whether or not
                // the quality level changed.
                eventBus.post(new RTCNetworkQualityChangedEvent(networkQualityStatistics));
            }

            // The baseline becomes the raw cumulative snapshot, not the diff, so the next poll's
            // diff covers only the following interval.
            previousCallStats = currentCallStats;

            callStatsListener.handle(diff);
        });
    }

    /**
     * Only the COMPLETED and CONNECTED states count as connected; every other state makes
     * getMediaStats skip the stats request.
     */
    private boolean isIceConnected(PeerConnection.IceConnectionState iceConnectionState) {
        return PeerConnection.IceConnectionState.COMPLETED.equals(iceConnectionState) ||
            PeerConnection.IceConnectionState.CONNECTED.equals(iceConnectionState);
    }

    /**
     * Affects only CallStats objects created after this call; the existing baseline keeps the
     * shape it was built with.
     */
    public void setIsVideo(boolean isVideo) {
        this.isVideo = isVideo;
    }
}
