/*
 * Periodically samples WebRTC statistics for one peer connection and turns them into log events, a
 * network-quality callback and, on stop, call totals. start schedules four repeating tasks on a
 * shared executor. The stats tasks run only once a call or conference id is set and ICE is
 * connected or completed. Each stats callback diffs the new cumulative report against the last
 * snapshot stored under the same key, logs the diff and then stores the raw report. The
 * whole-connection summary also feeds MOS scoring and an RTT buffer that stop averages into the
 * returned totals.
 */
package com.brarotro.webrtc.sdk.impl.stats.monitor;

import com.brarotro.webrtc.sdk.api.model.stats.AudioStats;
import com.brarotro.webrtc.sdk.api.model.stats.CurrentMediaStats;
import com.brarotro.webrtc.sdk.api.model.stats.TotalMediaStats;
import com.brarotro.webrtc.sdk.impl.gateway.Gateway;
import com.brarotro.webrtc.sdk.impl.gateway.socket.RequestFactory;
import com.brarotro.webrtc.sdk.impl.log.IceCandidatePairLogEvent;
import com.brarotro.webrtc.sdk.impl.log.LogEvent;
import com.brarotro.webrtc.sdk.impl.log.LogService;
import com.brarotro.webrtc.sdk.impl.log.MediaExtractedStatsLogEvent;
import com.brarotro.webrtc.sdk.impl.log.SelectedIceCandidatePairLogEvent;
import com.brarotro.webrtc.sdk.impl.stats.CandidatePair;
import com.brarotro.webrtc.sdk.impl.stats.ExtractedStats;
import com.brarotro.webrtc.sdk.impl.stats.MediaStatsAdapter;
import com.brarotro.webrtc.sdk.impl.stats.MediaStatsDiffUtil;
import com.brarotro.webrtc.sdk.impl.stats.MediaType;
import com.brarotro.webrtc.sdk.impl.stats.NetworkQualityStatistics;
import com.brarotro.webrtc.sdk.impl.stats.audio.AudioLocalMediaStats;
import com.brarotro.webrtc.sdk.impl.stats.audio.AudioRemoteMediaStats;
import com.brarotro.webrtc.sdk.impl.util.BiConsumer;
import com.brarotro.webrtc.sdk.impl.util.Runner;
import com.brarotro.webrtc.sdk.logging.Logger;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.RTCStatsReport;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;

public class PeerConnectionMediaMonitor {

    private static final Logger LOGGER = Logger.getLogger(PeerConnectionMediaMonitor.class.getName());
    /**
     * Zero, so each task first runs as soon as start schedules it.
     */
    public static final int INITIAL_DELAY = 0;
    /**
     * All intervals here are in seconds, since every schedule call uses TimeUnit.SECONDS.
     */
    private static final int DEFAULT_MONITOR_INTERVAL = 5;
    private static final int DEFAULT_ERROR_LOGGING_INTERVAL = 5;
    private static final int DEFAULT_MONITOR_ICE_CANDIDATE_INTERVAL = 10;
    /**
     * Key for the whole-connection snapshot in the shared map; it must differ from every track id,
     * or the two series would overwrite each other's baseline.
     */
    private static final String TOTAL_ID = "total";
    /**
     * Static, so every monitor shares this one thread and tasks from all monitors run one at a
     * time. With fixed delay, the next run waits for the previous body to return, and a stats task
     * returns once getStats is requested; its report is handled later in the callback.
     */
    private static final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1, command -> new Thread(command, PeerConnectionMediaMonitor.class.getName()));
    /**
     * Each future stays null until start schedules its task and is set back to null by stop, which
     * is how start knows what still needs scheduling.
     */
    private ScheduledFuture<?> summaryInterval;
    private ScheduledFuture<?> trackInterval;
    private ScheduledFuture<?> iceCandidateInterval;
    private ScheduledFuture<?> errorLoggingInterval;
    /**
     * Last selected pair sent to the gateway; compared with equals, so the same pair is reported
     * once until the selection changes.
     */
    private CandidatePair candidatePair;
    /**
     * Optional; when it is null, MOS is still computed and stored on the diff, but no one is
     * notified.
     */
    private BiConsumer<NetworkQualityStatistics, CurrentMediaStats> networkQualityStatisticsListener;
    /**
     * Holds the last raw cumulative snapshot, not a delta, keyed by track id or TOTAL_ID. Each new
     * sample is diffed against this entry. The stats callbacks write it on the engine's thread
     * while stop reads it on the caller's.
     */
    private final Map<String, ExtractedStats> previousConferenceStats = new ConcurrentHashMap<>();
    private final String callId;
    private final String name;
    /**
     * Not final because setConferenceId can supply it later, which lets the stats tasks begin when
     * callId is null.
     */
    private String conferenceId;
    private final PeerConnection peerConnection;
    private final MediaType mediaType;
    /**
     * Holds one current-RTT sample per summary tick that reported one. It is emptied only when
     * totals are built. Written and read on the same two threads as the snapshots.
     */
    private final List<Long> roundTripTimeMeasurementBuffer = new CopyOnWriteArrayList<>();
    private final Gateway gateway;

    public PeerConnectionMediaMonitor(String callId, String name, String conferenceId, PeerConnection peerConnection, MediaType mediaType, Gateway gateway) {
        this.callId = callId;
        this.name = name;
        this.conferenceId = conferenceId;
        this.peerConnection = peerConnection;
        this.mediaType = mediaType;
        this.gateway = gateway;
    }

    /**
     * Each task is scheduled only if its future is null, so calling start again leaves running
     * tasks alone. The method shares the instance lock with the task bodies, so scheduling never
     * interleaves with a running task.
     */
    public synchronized void start() {
        if (iceCandidateInterval == null) {
            iceCandidateInterval = executor.scheduleWithFixedDelay(
                    this::sendIceCandidates,
                    INITIAL_DELAY,
                    DEFAULT_MONITOR_ICE_CANDIDATE_INTERVAL,
                    TimeUnit.SECONDS);
        }
        if (summaryInterval == null) {
            summaryInterval = executor.scheduleWithFixedDelay(
                    this::sendSummaryStats,
                    INITIAL_DELAY,
                    DEFAULT_MONITOR_INTERVAL,
                    TimeUnit.SECONDS);
        }
        if (trackInterval == null) {
            trackInterval = executor.scheduleWithFixedDelay(
                    this::sendTrackStats,
                    INITIAL_DELAY,
                    DEFAULT_MONITOR_INTERVAL,
                    TimeUnit.SECONDS);
        }
        if (errorLoggingInterval == null) {
            errorLoggingInterval = executor.scheduleWithFixedDelay(
                    this::sendErrorLogs,
                    INITIAL_DELAY,
                    DEFAULT_ERROR_LOGGING_INTERVAL,
                    TimeUnit.SECONDS);
        }
    }

    /**
     * Totals are built before the tasks are cancelled, from snapshots already stored; the result
     * is null if no stats callback has stored one yet. cancel(true) may interrupt a running task,
     * but a report requested earlier can still arrive in its callback afterwards. Pending logs are
     * handed to Runner.runOnBackendThread rather than submitted here.
     */
    public synchronized TotalMediaStats stop() {
        TotalMediaStats totalMediaStats = sendTotalCallStats();
        if (iceCandidateInterval != null && !iceCandidateInterval.isDone()) {
            iceCandidateInterval.cancel(true);
            iceCandidateInterval = null;
        }
        if (summaryInterval != null && !summaryInterval.isDone()) {
            summaryInterval.cancel(true);
            summaryInterval = null;
        }
        if (trackInterval != null && !trackInterval.isDone()) {
            trackInterval.cancel(true);
            trackInterval = null;
        }
        if (errorLoggingInterval != null && !errorLoggingInterval.isDone()) {
            errorLoggingInterval.cancel(true);
            errorLoggingInterval = null;
        }
        Runner.runOnBackendThread(LogService.shared::submitLogs);
        return totalMediaStats;
    }

    /**
     * Replaces any earlier listener; only one is kept.
     */
    public synchronized void onNetworkQualityStatistics(BiConsumer<NetworkQualityStatistics, CurrentMediaStats> networkQualityStatisticsListener) {
        this.networkQualityStatisticsListener = networkQualityStatisticsListener;
    }

    /**
     * Compared with equals on the constant, so a null mediaType makes both checks false.
     */
    protected boolean isAudio() {
        return MediaType.AUDIO.equals(mediaType);
    }

    protected boolean isVideo() {
        return MediaType.VIDEO.equals(mediaType);
    }

    /**
     * Every stats callback calls this, so both summary and track reports can announce a new
     * selection. A null result means the report had no selected pair, and the stored pair is kept.
     */
    private void sendSelectedCandidatePair(RTCStatsReport rtcStatsReport) {
        CandidatePair newSelectedCandidatePair = MediaStatsAdapter.extractSelectedCandidatePair(rtcStatsReport, mediaType);
        if (newSelectedCandidatePair == null || newSelectedCandidatePair.equals(candidatePair)) {
            return;
        }
        candidatePair = newSelectedCandidatePair;
        LogService.shared.addLog(new SelectedIceCandidatePairLogEvent(callId, candidatePair));
        gateway.sendMessage(RequestFactory.iceCandidatePairSelected(callId, candidatePair));
    }

    /**
     * Setters overwrite rather than add, so with several track entries each audio field takes the
     * value from the last entry visited in map order. The codec keeps the first non-null value.
     */
    private TotalMediaStats sendTotalCallStats() {
        if (previousConferenceStats.isEmpty()) {
            return null;
        }
        TotalMediaStats totalMediaStats = new TotalMediaStats();
        for (Map.Entry<String, ExtractedStats> entry : previousConferenceStats.entrySet()) {
            String trackId = entry.getKey();
            ExtractedStats callStats = entry.getValue();
            if (!TOTAL_ID.equals(trackId)) {
                if (isAudio()) {
                    fillAudioStats(callStats, totalMediaStats.getTotalAudioStats());
                }
                // Track entries are logged from their stored raw snapshot, so these events carry
                // whole-call cumulative values rather than per-interval deltas.
                sendExtractedStats(callStats, trackId, "Total");
            } else {
                if (isAudio()) {
                    // The average is read before the buffer is cleared; with audio off, the buffer
                    // is never cleared here.
                    totalMediaStats.getTotalAudioStats().setRoundTripTime(getTotalRTT());
                    roundTripTimeMeasurementBuffer.clear();
                }
                sendExtractedMediaStats(callStats, callStats.getCallStats().getTimestamp(), "Total");
            }
        }
        return totalMediaStats;
    }

    /**
     * Runs on its own interval whatever the ICE state or ids.
     */
    private synchronized void sendErrorLogs() {
        LogService.shared.submitErrors(gateway);
    }

    /**
     * Only the requests happen under the lock; each sender or receiver report is handled later in
     * its own callback, outside it.
     */
    private synchronized void sendTrackStats() {
        // Nothing is sampled until at least one of the two ids is known.
        if (callId == null && conferenceId == null) {
            return;
        }

        // While ICE is down no baseline is stored, so the first diff after reconnecting spans the
        // whole gap since the last stored snapshot.
        if (!isIceConnected()) {
            return;
        }

        for (RtpSender sender : peerConnection.getSenders()) {
            sendStatsForSender(sender);
        }

        for (RtpReceiver receiver : peerConnection.getReceivers()) {
            sendStatsForReceiver(receiver);
        }
    }

    private synchronized void sendSummaryStats() {
        if (callId == null && conferenceId == null) {
            return;
        }

        if (!isIceConnected()) {
            return;
        }
        sendSummaryStatsForPeerConnection();
    }

    /**
     * Logs every candidate pair in the report, not only the selected one; nothing is diffed or
     * stored here.
     */
    private synchronized void sendIceCandidates() {
        if (callId == null && conferenceId == null) {
            return;
        }
        if (!isIceConnected()) {
            return;
        }
        peerConnection.getStats(rtcStatsReport -> {
            List<CandidatePair> candidatePairs = MediaStatsAdapter.extractCandidatePairs(rtcStatsReport, mediaType);
            for (CandidatePair candidatePair : candidatePairs) {
                LogEvent logEvent = new IceCandidatePairLogEvent(callId, candidatePair);
                LogService.shared.addLog(logEvent);
            }
        });
    }

    /**
     * Needs remote and local audio in the diff plus a current RTT, so video-only or one-way
     * reports produce no MOS. Jitter and packet counts come from the diffed stats.
     */
    private void emitNetworkQualityStats(ExtractedStats previousCallStats, ExtractedStats diffStats) {
        AudioRemoteMediaStats remoteAudioStats = diffStats.remoteAudio();
        if (remoteAudioStats == null) {
            return;
        }
        AudioLocalMediaStats localMediaStats = diffStats.localAudio();
        if (localMediaStats == null) {
            return;
        }
        if (diffStats.getCallStats().getCurrentRoundTripTime() == null) {
            return;
        }
        // Remote codec first, local as fallback; the totals path takes the opposite order because
        // local fields are filled first there.
        String codec = remoteAudioStats.getCodec() != null ? remoteAudioStats.getCodec() : localMediaStats.getCodec();
        if (codec == null) {
            LOGGER.error("Codec is null, skipping mos calculation...");
            return;
        }
        NetworkQualityStatistics networkQualityStatistics = NetworkQualityStatistics.forRTCStats(
                diffStats.getCallStats().getCurrentRoundTripTime(),
                remoteAudioStats.getJitter(),
                remoteAudioStats.getPacketsReceived(),
                remoteAudioStats.getPacketsLost(),
                codec);
        // Skip the first measurement and measurements with a MOS of exactly 1.0
        if (previousCallStats != null && networkQualityStatistics.mos() != 1.0) {
            // Setting MOS here, before the caller logs diffStats, is what puts the score into the
            // summary log event.
            diffStats.getCallStats().setMos(networkQualityStatistics.mos());
            if (networkQualityStatisticsListener != null) {
                CurrentMediaStats currentMediaStats = getCurrentMediaStats(diffStats, remoteAudioStats, localMediaStats);
                networkQualityStatisticsListener.accept(networkQualityStatistics, currentMediaStats);
            }
        }
    }

    /**
     * Built from the diffed stats passed in, with RTT from the current-RTT field; the codec uses
     * the same remote-first choice as the MOS step.
     */
    private CurrentMediaStats getCurrentMediaStats(ExtractedStats diffStats, AudioRemoteMediaStats remoteAudioStats, AudioLocalMediaStats localMediaStats) {
        CurrentMediaStats currentMediaStats = new CurrentMediaStats();

        AudioStats currentAudioStats = new AudioStats();
        currentAudioStats.setRoundTripTime(diffStats.getCallStats().getCurrentRoundTripTime());
        currentAudioStats.setJitter(remoteAudioStats.getJitter());
        String codec = remoteAudioStats.getCodec() != null ? remoteAudioStats.getCodec() : localMediaStats.getCodec();
        currentAudioStats.setCodec(codec);
        currentAudioStats.setPacketsLost(remoteAudioStats.getPacketsLost());
        currentAudioStats.setPacketsReceived(remoteAudioStats.getPacketsReceived());
        currentAudioStats.setBytesReceived(remoteAudioStats.getBytesReceived());
        currentAudioStats.setPacketsSent(localMediaStats.getPacketsSent());
        currentAudioStats.setRetransmittedPacketsSent(localMediaStats.getRetransmittedPacketsSent());
        currentAudioStats.setBytesSent(localMediaStats.getBytesSent());
        currentAudioStats.setRetransmittedBytesSent(localMediaStats.getRetransmittedBytesSent());

        currentMediaStats.setCurrentAudioStats(currentAudioStats);
        return currentMediaStats;
    }

    /**
     * Order matters: the diff and MOS use the old baseline, which is replaced by the raw current
     * report only afterwards, so each later diff covers one interval. The RTT buffer takes the raw
     * report's current RTT, not a diffed value.
     */
    private void sendSummaryStatsForPeerConnection() {
        peerConnection.getStats(rtcStatsReport -> {
            ExtractedStats currentCallStats = MediaStatsAdapter.extract(rtcStatsReport, isVideo());
            ExtractedStats previousCallStats = previousConferenceStats.get(TOTAL_ID);
            ExtractedStats diffCallStats = MediaStatsDiffUtil.diff(previousCallStats, currentCallStats, isVideo());
            emitNetworkQualityStats(previousCallStats, diffCallStats);
            sendExtractedMediaStats(diffCallStats, diffCallStats.getCallStats().getTimestamp(), name);
            previousConferenceStats.put(TOTAL_ID, currentCallStats);
            if (currentCallStats.getCallStats().getCurrentRoundTripTime() != null) {
                roundTripTimeMeasurementBuffer.add(currentCallStats.getCallStats().getCurrentRoundTripTime());
            }
            sendSelectedCandidatePair(rtcStatsReport);
        });
    }

    /**
     * Senders without a track are skipped. The baseline is keyed by track id and the label joins
     * the monitor name and track id with an underscore, e.g. mic and a1 give mic_a1.
     */
    private void sendStatsForSender(RtpSender sender) {
        MediaStreamTrack track = sender.track();
        if (track != null) {
            String trackId = track.id();
            String trackLabel = name + "_" + trackId;
            peerConnection.getStats(sender, rtcStatsReport -> {
                ExtractedStats currentCallStats = MediaStatsAdapter.extract(rtcStatsReport, isVideo());
                ExtractedStats previousCallStats = previousConferenceStats.get(trackId);
                ExtractedStats diffCallStats = MediaStatsDiffUtil.diff(previousCallStats, currentCallStats, isVideo());
                sendExtractedStats(diffCallStats, trackId, trackLabel);
                previousConferenceStats.put(trackId, currentCallStats);
                sendSelectedCandidatePair(rtcStatsReport);
            });
        }
    }

    /**
     * Same steps as the sender path, using the receiver's report.
     */
    private void sendStatsForReceiver(RtpReceiver receiver) {
        MediaStreamTrack track = receiver.track();
        if (track != null) {
            String trackId = track.id();
            String trackLabel = name + "_" + trackId;
            peerConnection.getStats(receiver, rtcStatsReport -> {
                ExtractedStats currentCallStats = MediaStatsAdapter.extract(rtcStatsReport, isVideo());
                ExtractedStats previousCallStats = previousConferenceStats.get(trackId);
                ExtractedStats diffCallStats = MediaStatsDiffUtil.diff(previousCallStats, currentCallStats, isVideo());
                sendExtractedStats(diffCallStats, trackId, trackLabel);
                previousConferenceStats.put(trackId, currentCallStats);
                sendSelectedCandidatePair(rtcStatsReport);
            });
        }
    }

    /**
     * recordedAt is the stats timestamp passed by the caller, not the time this event is built.
     */
    private void sendExtractedMediaStats(ExtractedStats extractedStats, long recordedAt, String label) {
        extractedStats.setTrackId(extractedStats.getTrackId());
        LogEvent logEvent = new MediaExtractedStatsLogEvent(label, callId, extractedStats, name, conferenceId, recordedAt);
        LogService.shared.addLog(logEvent);
    }

    /**
     * Rounded mean of the buffered samples: 40, 60 and 55 give 155 / 3 = 51.67, which rounds to
     * 52. An empty buffer gives 0 / 0.0 = NaN, and Math.round returns 0 for it.
     */
    private long getTotalRTT() {
        long allRTTMeasurements = 0;
        for (Long rtt : roundTripTimeMeasurementBuffer) {
            allRTTMeasurements += rtt;
        }
        return Math.round((double) allRTTMeasurements / roundTripTimeMeasurementBuffer.size());
    }

    /**
     * Local fields are filled first, then remote ones, so a local codec wins when both are
     * present.
     */
    private void fillAudioStats(ExtractedStats callStats, AudioStats audioStats) {
        AudioLocalMediaStats audioLocalMediaStats = callStats.localAudio();
        if (audioLocalMediaStats != null) {
            fillLocalAudioStats(audioStats, audioLocalMediaStats);
        }

        AudioRemoteMediaStats audioRemoteMediaStats = callStats.remoteAudio();
        if (audioRemoteMediaStats != null) {
            fillRemoteAudioStats(audioStats, audioRemoteMediaStats);
        }
    }

    //Audio only stats
    private void fillRemoteAudioStats(AudioStats audioStats, AudioRemoteMediaStats audioRemoteMediaStats) {
        // Across all entries only the first non-null codec is kept.
        if (audioStats.getCodec() == null) {
            audioStats.setCodec(audioRemoteMediaStats.getCodec());
        }
        audioStats.setBytesReceived(audioRemoteMediaStats.getBytesReceived());
        audioStats.setPacketsReceived(audioRemoteMediaStats.getPacketsReceived());
        audioStats.setPacketsLost(audioRemoteMediaStats.getPacketsLost());
        audioStats.setJitter(audioRemoteMediaStats.getJitter());
    }

    private void fillLocalAudioStats(AudioStats audioStats, AudioLocalMediaStats audioLocalMediaStats) {
        if (audioStats.getCodec() == null) {
            audioStats.setCodec(audioLocalMediaStats.getCodec());
        }
        audioStats.setBytesSent(audioLocalMediaStats.getBytesSent());
        audioStats.setPacketsSent(audioLocalMediaStats.getPacketsSent());
        audioStats.setRetransmittedBytesSent(audioLocalMediaStats.getRetransmittedBytesSent());
        audioStats.setRetransmittedPacketsSent(audioLocalMediaStats.getRetransmittedPacketsSent());
    }

    /**
     * Stamps the track id onto the passed stats object itself before logging under the given
     * label.
     */
    private void sendExtractedStats(ExtractedStats diffCallStats, String trackId, String trackLabel) {
        diffCallStats.setTrackId(trackId);
        sendExtractedMediaStats(diffCallStats, diffCallStats.getCallStats().getTimestamp(), trackLabel);
    }

    /**
     * Only CONNECTED and COMPLETED count; every other state, including CHECKING and DISCONNECTED,
     * returns false.
     */
    private boolean isIceConnected() {
        PeerConnection.IceConnectionState iceConnectionState = peerConnection.iceConnectionState();
        return PeerConnection.IceConnectionState.COMPLETED.equals(iceConnectionState) ||
                PeerConnection.IceConnectionState.CONNECTED.equals(iceConnectionState);
    }

    /**
     * Takes the same lock as the scheduled task bodies, so a task sees one value of conferenceId
     * for its whole run.
     */
    public synchronized void setConferenceId(String conferenceId) {
        this.conferenceId = conferenceId;
    }

}
