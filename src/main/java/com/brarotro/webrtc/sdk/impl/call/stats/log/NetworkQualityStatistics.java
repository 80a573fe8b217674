package com.brarotro.webrtc.sdk.impl.call.stats.log;

import com.brarotro.webrtc.sdk.api.model.network.NetworkQuality;

/**
 * MOS and quality level are computed once in the constructor and never change afterwards.
 */
public class NetworkQualityStatistics {

    private final Double mos;
    private final NetworkQuality networkQuality;

    /**
     * Creates a NetworkQualityStatistics to encapsulate call's statistics, calculates MOS based on given metrics and assigns network quality level.
     * MOS is being calculated with a simplified E-Model formula.
     *
     * @param rtt round trip time
     * @param jitter jitter
     * @param packetsReceived number of received packets
     * @param packetsLost number of lost packets
     * @param codec used codec
     */
    public NetworkQualityStatistics(int rtt, int jitter, long packetsReceived, long packetsLost, String codec) {
        this.mos = calculateMos(rtt, jitter, packetsReceived, packetsLost, codec);
        this.networkQuality = assignNetworkQuality();
    }

    /**
     * Returns calculated MOS.
     *
     * @return MOS value
     */
    public Double getMos() {
        return mos;
    }

    /**
     * Returns assigned network quality based on calculated MOS.
     *
     * @return assigned network quality
     */
    public NetworkQuality getNetworkQuality() {
        return networkQuality;
    }

    private Double calculateMos(int rtt, int jitter, long packetsReceived, long packetsLost, String codec) {

        // if no packets were received, set mos to the lowest value i.e 1
        if (packetsReceived == 0) {
            // With no packets received, MOS is 1.0, which maps to BAD.
            return 1.0;
        }

        double codecDelay = 10.0;
        // Example: rtt 100 and jitter 20 give 100 + 40 + 10 = 150, so R = 93.2 - 3.75 = 89.45.
        double effectiveLatency = rtt + 2 * jitter + codecDelay;

        double packetsSum = (double) packetsLost + packetsReceived;
        double percentagePacketsLost = packetsSum != 0 ? 100 * packetsLost / packetsSum : 0;

        Double codecWeightFactor = getCodecWeight(codec);

        double transmissionRatingFactor;
        // Both branches give 89.2 at 160, so R stays continuous. Beyond 160, each unit of latency
        // costs 0.1 instead of 0.025.
        if (effectiveLatency < 160) {
            transmissionRatingFactor = 93.2 - (effectiveLatency / 40.0);
        } else {
            transmissionRatingFactor = 93.2 - ((effectiveLatency - 120) / 10.0);
        }
        // Example: 1% loss subtracts 2.5 with opus and 5.0 with any other codec.
        transmissionRatingFactor -= 2.5 * percentagePacketsLost * codecWeightFactor;

        // if R < 0 return MOS 1, because the formula with the below R value is not defined for MOS below 1
        if (transmissionRatingFactor < 0) {
            return 1.0;
        }

        // MOS calculation
        double newMos = 1 + 0.035 * transmissionRatingFactor + 0.000007 * transmissionRatingFactor * (transmissionRatingFactor - 60) * (100 - transmissionRatingFactor);

        // round off to two decimal places
        return Math.round((newMos + Double.MIN_NORMAL) * 100.0) / 100.0;
    }

    private Double getCodecWeight(String codec) {
        if ("opus".equals(codec)) {
            return 1.0;
        }
        return 2.0;
    }

    private NetworkQuality assignNetworkQuality() {

        // The thresholds are checked from highest down and are exclusive, so a MOS of exactly 4.34
        // counts as GOOD.
        if (mos > 4.34) {
            return NetworkQuality.EXCELLENT;
        }
        if (mos > 4.03) {
            return NetworkQuality.GOOD;
        }
        if (mos > 3.6) {
            return NetworkQuality.FAIR;
        }
        if (mos > 3.1) {
            return NetworkQuality.POOR;
        }

        return NetworkQuality.BAD;
    }
}
