package com.brarotro.webrtc.sdk.api.options;

import androidx.annotation.NonNull;

import java.util.Objects;

/**
 * Immutable audio settings, made only through Builder. Both modes are always non-null.
 */
public class AudioOptions {

    @NonNull
    private final AudioQualityMode audioQualityMode;
    @NonNull
    private final AudioProcessingMode audioProcessingMode;
    private final boolean detectTalkingWhileMuted;

    /**
     * Codec bitrate policy; see getAudioQualityMode for what each value means.
     */
    public enum AudioQualityMode {
        AUTO,
        LOW_DATA,
        HIGH_QUALITY
    }

    /**
     * On-device audio processing choice; see getAudioProcessingMode for what each value means.
     */
    public enum AudioProcessingMode {
        DEFAULT,
        SOFTWARE,
        HARDWARE
    }

    private AudioOptions(@NonNull AudioQualityMode audioQualityMode, @NonNull AudioProcessingMode audioProcessing, boolean detectTalkingWhileMuted) {
        this.audioQualityMode = audioQualityMode;
        this.audioProcessingMode = audioProcessing;
        this.detectTalkingWhileMuted = detectTalkingWhileMuted;
    }

    /**
     * Audio quality mode regulates the codec bitrate during the call.
     * AUTO - automatically adjusts quality based on the bandwidth
     * LOW_DATA - reduces the codec quality and uses less bandwidth
     * HIGH_QUALITY - uses constant quality that consumes more bandwidth
     */
    @NonNull
    public AudioQualityMode getAudioQualityMode() {
        return audioQualityMode;
    }

    /**
     * Audio processing mode regulates the way audio data is processed on device during the call:
     * DEFAULT - use device's audio processing capabilities (software or hardware)
     * SOFTWARE - always use software audio processing
     * HARDWARE - always use hardware audio processing
     */
    @NonNull
    public AudioProcessingMode getAudioProcessingMode() {
        return audioProcessingMode;
    }

    /**
     * Option to disable/enable the feature of detecting user talking state even when microphone is muted.
     */
    public boolean isDetectTalkingWhileMuted() {
        return detectTalkingWhileMuted;
    }

    /**
     * @return AudioOptions builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Defaults are AUTO quality, DEFAULT processing and no detection of talking while muted.
     */
    public static final class Builder {

        @NonNull
        private AudioQualityMode audioQualityMode = AudioQualityMode.AUTO;
        @NonNull
        private AudioProcessingMode audioProcessingMode = AudioProcessingMode.DEFAULT;
        private boolean detectTalkingWhileMuted = false;

        private Builder() {
        }

        /**
         * Null throws NullPointerException, which keeps the quality mode non-null in every built
         * instance.
         */
        public Builder audioQualityMode(@NonNull AudioQualityMode audioQualityMode) {
            Objects.requireNonNull(audioQualityMode, "Parameter 'audioQualityMode' cannot be null");
            this.audioQualityMode = audioQualityMode;
            return this;
        }

        /**
         * Null throws NullPointerException, which keeps the processing mode non-null in every
         * built instance.
         */
        public Builder audioProcessingMode(@NonNull AudioProcessingMode audioProcessingMode) {
            Objects.requireNonNull(audioProcessingMode, "Parameter 'audioProcessingMode' cannot be null");
            this.audioProcessingMode = audioProcessingMode;
            return this;
        }

        public Builder detectTalkingWhileMuted(boolean detectTalkingWhileMuted) {
            this.detectTalkingWhileMuted = detectTalkingWhileMuted;
            return this;
        }

        public AudioOptions build() {
            return new AudioOptions(audioQualityMode, audioProcessingMode, detectTalkingWhileMuted);
        }
    }
}
