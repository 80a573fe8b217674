/*
 * Smooths MOS samples into a network-quality reading and detects when its quality level changes.
 * observe drops out-of-range samples and collects valid ones in pairs. When a pair completes, the
 * current reading moves to previous and is replaced by the pair's rounded mean. Both readings
 * start at MOS 5.0.
 */
package com.brarotro.webrtc.sdk.impl.stats.monitor;

import com.brarotro.webrtc.sdk.impl.stats.NetworkQualityStatistics;
import com.brarotro.webrtc.sdk.logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class NetworkQualityMonitor {

    private static final Logger LOGGER = Logger.getLogger(NetworkQualityMonitor.class.getName());

    private static final int OBSERVE_INTERVAL = 2;
    private NetworkQualityStatistics previousQuality = NetworkQualityStatistics.forMos(5.0);
    private NetworkQualityStatistics currentQuality = NetworkQualityStatistics.forMos(5.0);
    private List<NetworkQualityStatistics> qualityMeasurementsBuffer = new ArrayList<>();

    public void observe(final NetworkQualityStatistics networkQualityStatistics) {
        double mos = networkQualityStatistics.mos();
        // Zero, negatives and anything above 5 are logged and ignored without touching the buffer;
        // exactly 5.0 is accepted.
        if (mos <= 0 || mos > 5) {
            LOGGER.warn(String.format("Invalid MOS value %s for statistics %s", mos, networkQualityStatistics));
            return;
        }
        // A full buffer is replaced only when the next valid sample arrives, so between those
        // calls it stays full and localNetworkChanged can answer.
        if (isQualityMeasurementsBufferFull()) {
            qualityMeasurementsBuffer = new ArrayList<>();
        }
        qualityMeasurementsBuffer.add(networkQualityStatistics);

        if (isQualityMeasurementsBufferFull()) {
            previousQuality = currentQuality;
            currentQuality = NetworkQualityStatistics.forMos(getCurrentMos());
        }
    }

    public NetworkQualityStatistics current() {
        return currentQuality;
    }

    /**
     * Reports a change only after the second sample of a pair and before the next observe; at any
     * other time it returns false.
     */
    public boolean localNetworkChanged() {
        if (observationInProgress()) {
            return false;
        }
        return previousQuality.networkQuality() != currentQuality.networkQuality();
    }

    private boolean isQualityMeasurementsBufferFull() {
        return qualityMeasurementsBuffer.size() == OBSERVE_INTERVAL;
    }

    private double getCurrentMos() {
        List<Double> mosValues = new ArrayList<>();
        for (NetworkQualityStatistics networkQualityStatistics : qualityMeasurementsBuffer) {
            mosValues.add(networkQualityStatistics.mos());
        }
        double allIntervalsMosSum = 0;
        for (Double mosValue : mosValues) {
            allIntervalsMosSum += mosValue;
        }
        // Divides by the constant, which matches the list size because this runs only when the
        // buffer is full. For example, 4.123 and 4.0 give 8.123 / 2 = 4.0615, times 100 is 406.15,
        // which rounds to 406, so 4.06.
        return Math.round(((allIntervalsMosSum / OBSERVE_INTERVAL) + Double.MIN_NORMAL) * 100.0) / 100.0;
    }

    private boolean observationInProgress() {
        return qualityMeasurementsBuffer.size() < OBSERVE_INTERVAL;
    }
}
