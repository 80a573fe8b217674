package com.brarotro.webrtc.sdk.impl.call.monitor.audio;

import android.media.AudioFormat;

import com.brarotro.webrtc.sdk.impl.util.Throttle;
import com.brarotro.webrtc.sdk.logging.Logger;

import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * AudioEnergyMonitor monitors audio energy (loudness) of the microphone audio input.
 * The RMS value of every recorded audio chunk is passed to a talking evaluator and,
 * while monitoring is active, a throttled callback is invoked when talking is detected.
 */
public class DefaultAudioEnergyMonitor implements AudioEnergyMonitor {

    private static final Logger LOGGER = Logger.getLogger(DefaultAudioEnergyMonitor.class.getName());
    private static final int THROTTLE_MILLIS = 3_000;

    private Throttle throttledTalkingCallback;
    private boolean isMonitoring = false;
    private final TalkingEvaluator talkingEvaluator = new DynamicThresholdTalkingEvaluator();

    /**
     * Declare callback for talking detection event (called at most once per throttle period)
     * @param onTalkingWhileMutedCallback callback invoked when talking is detected
     */
    public DefaultAudioEnergyMonitor(final Runnable onTalkingWhileMutedCallback) {
        this.throttledTalkingCallback = Throttle.create(THROTTLE_MILLIS, onTalkingWhileMutedCallback);
    }

    @Override
    public synchronized void start() {
        if(isMonitoring) {
            LOGGER.warn("Audio monitoring already started");
        } else {
            isMonitoring = true;
            LOGGER.info("Audio monitoring started");
        }
    }

    @Override
    public synchronized void stop() {
        if(!isMonitoring) {
            LOGGER.warn("Audio monitoring is already stopped");
        }
        // The flag is cleared and logged even when already stopped, so repeated stop calls are
        // harmless.
        isMonitoring = false;
        LOGGER.info("Audio monitoring stopped");
    }

    @Override
    public synchronized void destroy() {
        stop();
        // With the throttle gone, every later chunk returns at the null check, so start after
        // destroy still reports nothing.
        throttledTalkingCallback = null;
        LOGGER.info("Audio energy monitor destroyed");
    }

    @Override
    public synchronized void onWebRtcAudioRecordSamplesReady(JavaAudioDeviceModule.AudioSamples audioSamples) {
        if(!isMonitoring || throttledTalkingCallback == null) {
            return;
        }

        if(isAudioAboveThreshold(audioSamples.getData(), audioSamples.getAudioFormat(), audioSamples.getChannelCount())) {
            throttledTalkingCallback.run();
        }
    }

    // Calculates the Root Mean Square value of PCM sample from an audio chunk

    /**
     * The function calculates PCM RMS value by iterating through the data array
     * and passes it to the talking evaluator.
     * Each sample is squared and added to the summation, averaged across channels.
     * After iterating over all samples, the mean of the squares is computed, and the square root is
     * taken to get the final RMS value.
     * The function uses doubles to avoid overflow, which could occur when summing squares of
     * high-amplitude samples.
     *
     * ALGORITHM:
     * - Compute the count of samples in the buffer.
     * - Initialize a variable for the sum of squares of sample values. This should be a data type
     * that can handle the range of values that might result from summing squares of 16-bit numbers
     * (e.g., double or float).
     * - For each sample value:
     *      - If bytes per sample is 2:
     *          - Form a 16-bit integer by combining the two corresponding byte values
     *            (little-endian).
     *      - Else:
     *          - Use the single unsigned byte, less its 128 offset, as the sample value.
     *      - Square the sample value and add the result to the sum of squares.
     * - Divide the sum of squares by the count to get the mean of squares.
     * - Take the square root of the mean of squares to get the RMS value.
     */
    private boolean isAudioAboveThreshold(byte[] data, int format, int channelCount) {
        final int bytesPerSample;

        switch (format) {
            case AudioFormat.ENCODING_PCM_16BIT:
                bytesPerSample = 2;
                break;
            case AudioFormat.ENCODING_PCM_8BIT:
                bytesPerSample = 1;
                break;
            // Any other encoding counts as not talking, and the evaluator's state is left
            // unchanged.
            default:
                LOGGER.error(String.format("Cannot calculate audio energy for audio format: %s", format));
                return false;
        }

        // bytesPerFrame is the size of one frame, one sample per channel. Example: 16-bit stereo
        // gives bytesPerFrame = 4, so a 1920-byte buffer holds 480 frames. Trailing bytes that do
        // not fill a whole frame are ignored.
        final int bytesPerFrame = bytesPerSample * channelCount;
        final int count = data.length / bytesPerFrame;

        // RMS Calculation
        double sum = 0;

        for (int i = 0; i < count; i++) {
            double frameSum = 0;

            for(int j = 0; j < channelCount; j++) {
                final int idx = (i * channelCount + j) * bytesPerSample;

                final int sample;
                if (bytesPerSample == 2) {
                    // Little-endian pair, cast to short to keep the sign. Bytes 0x00, 0x80 give
                    // -32768.
                    sample = (short) ((data[idx] & 0xFF) | (data[idx + 1] & 0xFF) << 8);
                } else {
                    // 8-bit PCM is unsigned and centred at 128, so silence measures 0.
                    sample = (data[idx] & 0xFF) - 128;
                }

                // The largest square is 32768 * 32768 = 1,073,741,824, which still fits in an int.
                frameSum += (sample * sample);
            }

            // Calculate Average Across Channels
            sum += frameSum / channelCount;
        }

        // Example: every sample at amplitude 1000 gives rms 1000, whatever the channel count.
        final double rms = Math.sqrt(sum / count);

        return talkingEvaluator.evaluate(rms);
    }
}
