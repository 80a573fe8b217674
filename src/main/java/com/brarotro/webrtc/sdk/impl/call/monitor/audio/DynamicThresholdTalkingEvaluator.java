package com.brarotro.webrtc.sdk.impl.call.monitor.audio;

public class DynamicThresholdTalkingEvaluator implements TalkingEvaluator {

    private static final double THRESHOLD_ALPHA = 0.03d;
    private static final int WARMUP_ITERATIONS = 32;
    private static final int CONSECUTIVE_REQUIRED = 16;
    private double threshold = 200d;
    private int iterations = 0;
    private int consecutiveAboveThresholdCount = 0;

    /**
     * The RMS is compared with the threshold from before this chunk, and only then folded into it.
     * Example: threshold 200 and rms 1000 give 0.97 * 200 + 0.03 * 1000 = 224.
     */
    @Override
    public boolean evaluate(double avgAudioEnergy) {
        // Check if RMS is high enough to be considered a speech event
        final boolean isAboveThreshold = avgAudioEnergy > threshold;

        // Update dynamic threshold using Exponential Moving Average
        threshold = (1 - THRESHOLD_ALPHA) * threshold + THRESHOLD_ALPHA * avgAudioEnergy;

        // Update consecutive high energy segments counter
        if (isAboveThreshold && consecutiveAboveThresholdCount < CONSECUTIVE_REQUIRED) {
            // Once the count reaches 16, the next chunk resets it to 0 even if loud. A steady loud
            // input therefore yields true on single chunks, at most one in every 17.
            consecutiveAboveThresholdCount += 1;
        } else {
            consecutiveAboveThresholdCount = 0;
        }

        // Warm-up period before talking can be reported
        if(iterations < WARMUP_ITERATIONS) {
            iterations += 1;
        }

        // Nothing is reported during the first 32 chunks, whatever their energy.
        return iterations >= WARMUP_ITERATIONS && consecutiveAboveThresholdCount >= CONSECUTIVE_REQUIRED;
    }
}
