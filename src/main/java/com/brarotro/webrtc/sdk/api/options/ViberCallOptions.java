package com.brarotro.webrtc.sdk.api.options;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Specific options related to Viber call operation.
 */
public class ViberCallOptions extends CallOptions {

    /**
     * Private, so instances come only from Builder. These options have no video or data channel
     * settings, so only the fields shared through CallOptions are passed up.
     */
    private ViberCallOptions(
            boolean audio,
            @NonNull AudioOptions audioOptions,
            @NonNull RecordingOptions recordingOptions,
            @NonNull Map<String, String> customData,
            boolean autoReconnect
    ) {
        super(audio, audioOptions, recordingOptions, customData, autoReconnect);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Defaults are audio on, auto-reconnect off, empty custom data, and audio and recording
     * options built from their own builders' defaults.
     */
    public static final class Builder {

        private boolean audio = true;
        @NonNull
        private AudioOptions audioOptions = AudioOptions.builder().build();
        @NonNull
        private RecordingOptions recordingOptions = RecordingOptions.builder().build();
        @NonNull
        private Map<String, String> customData = new HashMap<>();
        private boolean autoReconnect = false;

        private Builder() {
        }

        /**
         * Toggles whether the call should have audio track at all. The default value is {@code true}.
         */
        public Builder audio(boolean audio) {
            this.audio = audio;
            return this;
        }

        /**
         * Provides audio options for the call.
         * Cannot be null.
         */
        public Builder audioOptions(@NonNull AudioOptions audioOptions) {
            Objects.requireNonNull(audioOptions, "Parameter 'audioOptions' cannot be null");
            this.audioOptions = audioOptions;
            return this;
        }

        /**
         * Provides call recording options.
         * Cannot be null.
         */
        public Builder recordingOptions(@NonNull RecordingOptions recordingOptions) {
            Objects.requireNonNull(recordingOptions, "Parameter 'recordingOptions' cannot be null");
            this.recordingOptions = recordingOptions;
            return this;
        }

        /**
         * Provides custom data for the call. The given map is copied.
         * Cannot be null.
         */
        public Builder customData(@NonNull Map<String, String> customData) {
            Objects.requireNonNull(customData, "Parameter 'customData' cannot be null");
            // Each call replaces the whole map; entries from an earlier call are not merged in.
            this.customData = new HashMap<>(customData);
            return this;
        }

        /**
         * Toggles whether the call should reconnect automatically in case of connection problems. The default value is {@code false}.
         */
        public Builder autoReconnect(boolean autoReconnect) {
            this.autoReconnect = autoReconnect;
            return this;
        }

        /**
         * The builder is not reset, so this can be called again; each call returns a new instance.
         */
        public ViberCallOptions build() {
            return new ViberCallOptions(
                    audio,
                    audioOptions,
                    recordingOptions,
                    customData,
                    autoReconnect
            );
        }
    }
}
