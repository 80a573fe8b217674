/*
 * Estimates a mean opinion score (MOS) from round-trip time, jitter, packet loss and codec, then
 * maps it to a NetworkQuality band. forRTCStats computes the score and forMos wraps a score
 * already known. Either way, the constructor derives the band at once. The score must be non-null,
 * because comparing it in getNetworkQuality unboxes it and would throw NullPointerException.
 */
package com.brarotro.webrtc.sdk.impl.stats;

import com.brarotro.webrtc.sdk.api.model.network.NetworkQuality;

import java.util.Locale;

public class NetworkQualityStatistics {

    private final Double mos;
    private final NetworkQuality networkQuality;

    public NetworkQualityStatistics(Double mos) {
        this.mos = mos;
        this.networkQuality = getNetworkQuality();
    }

    public Double mos() {
        return mos;
    }

    public NetworkQuality networkQuality() {
        return networkQuality;
    }

    public static NetworkQualityStatistics forRTCStats(long rtt, long jitter, long packetsReceived, int packetsLost, String codec) {
        Double mos = calculateMos(rtt, jitter, packetsReceived, packetsLost, codec);

        return new NetworkQualityStatistics(mos);
    }

    public static NetworkQualityStatistics forMos(Double mos) {
        return new NetworkQualityStatistics(mos);
    }

    private static Double calculateMos(long rtt, long jitter, long packetsReceived, int packetsLost, String codec) {
        // Example: an RTT of 100 and a jitter of 20 give an effective latency of 150.
        long effectiveLatency = rtt + (2 * jitter) + 10;

        long packetsSum = packetsLost + packetsReceived;
        // Keeps the fraction. Example: 1 lost out of 150 gives about 0.67 percent, and 3 out of 150
        // gives 2.
        double percentagePacketsLost = (packetsSum == 0) ? 0 : (packetsLost * 100.0) / packetsSum;

        // The upper-cased codec must name a CodecWeight constant; otherwise valueOf throws
        // IllegalArgumentException, and a null codec throws NullPointerException.
        double codecWeightFactor = CodecWeight.valueOf(codec.toUpperCase(Locale.ROOT)).getValue();

        double smallerEffectiveLatency = 93.2 - effectiveLatency / 40.0;
        double greaterEffectiveLatency = 93.2 - (effectiveLatency - 120) / 10.0;

        // Below 160 the rating falls gently, by latency divided by 40; above it, it falls by the
        // excess over 120 divided by 10. Example: a latency of 150 gives 93.2 − 3.75 = 89.45
        // before the loss penalty.
        double transmissionRatingFactor = effectiveLatency < 160 ? smallerEffectiveLatency : greaterEffectiveLatency;
        transmissionRatingFactor = transmissionRatingFactor - percentagePacketsLost * 2.5 * codecWeightFactor;

        double mos;
        // A negative rating is floored to the minimum score of 1.
        if (transmissionRatingFactor < 0) {
            mos = 1;
        } else {
            // Example: a rating of 89.45 gives 1 + 3.131 + 0.195, which is about 4.33.
            mos = 1 + (0.035) * transmissionRatingFactor + (.000007) * transmissionRatingFactor * (transmissionRatingFactor - 60) * (100 - transmissionRatingFactor);
        }

        // Math.round on the score times 100 rounds it half up to two decimals.
        return  (double) (Math.round((mos + Double.MIN_NORMAL) * 100)) / 100;
    }

    private NetworkQuality getNetworkQuality() {
        // Each threshold is strictly greater-than, so exactly 4.34 is GOOD. The 4.33 from the
        // example above is also GOOD.
        if (mos > 4.34) {
            return NetworkQuality.EXCELLENT;
        } else if (mos > 4.03) {
            return NetworkQuality.GOOD;
        } else if (mos > 3.6) {
            return NetworkQuality.FAIR;
        } else if (mos > 3.1) {
            return NetworkQuality.POOR;
        } else {
            return NetworkQuality.BAD;
        }
    }
}
