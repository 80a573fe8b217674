/*
 * Extends the shared call options with an optional caller number and machine detection options,
 * built only through the nested Builder. Builder setters reject null for audio options, recording
 * options and custom data, and the inherited constructor checks those three again.
 */
package com.brarotro.webrtc.sdk.api.options;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class PhoneCallOptions extends CallOptions {
    @Nullable
    private final String from;
    @Nullable
    private final MachineDetectionOptions machineDetectionOptions;

    /**
     * Private, so only the Builder reaches it; the values pass straight through to CallOptions and
     * to the two fields here.
     */
    private PhoneCallOptions(boolean audio, @NonNull AudioOptions audioOptions, @NonNull RecordingOptions recordingOptions, @NonNull Map<String, String> customData, @Nullable String from, boolean autoReconnect, @Nullable MachineDetectionOptions machineDetectionOptions) {
        super(audio, audioOptions, recordingOptions, customData, autoReconnect);
        this.from = from;
        this.machineDetectionOptions = machineDetectionOptions;
    }

    /**
     * Phone number from the constructed call.
     */
    @Nullable
    public String getFrom() {
        return from;
    }

    @Nullable
    public MachineDetectionOptions getMachineDetectionOptions() {
        // Null only when null was passed to the builder explicitly; by default it holds disabled
        // detection with a detection time of 3.7 seconds.
        return machineDetectionOptions;
    }

    /**
     * @return PhoneCallOptions builder
     */
    public static Builder builder() {
        return new Builder();
    }


    public static final class Builder {

        @Nullable
        private String from;
        /**
         * Without setters, build gives audio on, default audio and recording options, empty custom
         * data, no from number and no auto reconnect.
         */
        private boolean audio = true;
        @NonNull
        private AudioOptions audioOptions = AudioOptions.builder().build();
        @NonNull
        private RecordingOptions recordingOptions = RecordingOptions.builder().build();
        @NonNull
        private Map<String, String> customData = new HashMap<>();
        @Nullable
        private MachineDetectionOptions machineDetectionOptions =  MachineDetectionOptions.builder().build();
        private boolean autoReconnect = false;

        private Builder() {
        }

        /**
         * Phone number from the constructed call.
         */
        public Builder from(@Nullable String from) {
            this.from = from;
            return this;
        }

        public Builder audio(boolean audio) {
            this.audio = audio;
            return this;
        }

        public Builder audioOptions(@NonNull AudioOptions audioOptions) {
            Objects.requireNonNull(audioOptions, "Parameter 'audioOptions' cannot be null");
            this.audioOptions = audioOptions;
            return this;
        }

        public Builder recordingOptions(@NonNull RecordingOptions recordingOptions) {
            Objects.requireNonNull(recordingOptions, "Parameter 'recordingOptions' cannot be null");
            this.recordingOptions = recordingOptions;
            return this;
        }

        public Builder customData(@NonNull Map<String, String> customData) {
            Objects.requireNonNull(customData, "Parameter 'customData' cannot be null");
            // Copies the map, so later edits by the caller do not leak in; a second call replaces
            // rather than merges.
            this.customData = new HashMap<>(customData);
            return this;
        }

        /**
         * Flag that indicates that WebRTC call should make new webrtc connection when disconnected
         */
        public Builder autoReconnect(boolean autoReconnect) {
            this.autoReconnect = autoReconnect;
            return this;
        }

        /**
         * Null is accepted and replaces the default disabled detection options.
         */
        public Builder machineDetectionOptions(@Nullable MachineDetectionOptions machineDetectionOptions) {
            this.machineDetectionOptions = machineDetectionOptions;
            return this;
        }


        public PhoneCallOptions build() {
            // Each call makes a new object from the current values; if customData was never set,
            // every build from this builder receives the same default map instance.
            return new PhoneCallOptions(audio, audioOptions, recordingOptions, customData, from, autoReconnect, machineDetectionOptions);
        }
    }

}
