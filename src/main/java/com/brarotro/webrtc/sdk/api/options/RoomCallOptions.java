package com.brarotro.webrtc.sdk.api.options;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Specific options related to One-2-Room call operation.
 */
public class RoomCallOptions {

    /**
     * Unlike the one-to-one and Viber options, this class does not extend CallOptions, so it keeps
     * its own audio, recording, custom data and reconnect settings beside the video and data
     * channel ones.
     */
    private final boolean audio;
    @NonNull
    private final AudioOptions audioOptions;
    private final boolean video;
    @NonNull
    private final VideoOptions videoOptions;
    @NonNull
    private final RecordingOptions recordingOptions;
    @NonNull
    private final Map<String, String> customData;
    private final boolean dataChannel;
    private final boolean autoReconnect;

    /**
     * Private, so instances come only from Builder. Every non-null field then holds either a
     * builder default or a value that passed a null check in a setter.
     */
    private RoomCallOptions(
            boolean audio,
            @NonNull AudioOptions audioOptions,
            boolean video,
            @NonNull VideoOptions videoOptions,
            @NonNull RecordingOptions recordingOptions,
            @NonNull Map<String, String> customData,
            boolean dataChannel,
            boolean autoReconnect
    ) {
        this.audio = audio;
        this.audioOptions = audioOptions;
        this.video = video;
        this.videoOptions = videoOptions;
        this.recordingOptions = recordingOptions;
        this.customData = customData;
        this.dataChannel = dataChannel;
        this.autoReconnect = autoReconnect;
    }

    public boolean isAudio() {
        return audio;
    }

    @NonNull
    public AudioOptions getAudioOptions() {
        return audioOptions;
    }

    public boolean isVideo() {
        return video;
    }

    @NonNull
    public VideoOptions getVideoOptions() {
        return videoOptions;
    }

    @NonNull
    public RecordingOptions getRecordingOptions() {
        return recordingOptions;
    }

    @NonNull
    public Map<String, String> getCustomData() {
        return customData;
    }

    public boolean isDataChannel() {
        return dataChannel;
    }

    public boolean isAutoReconnect() {
        return autoReconnect;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Defaults are audio on, and video, data channel and auto-reconnect off. Each nested options
     * object starts from its own builder's defaults, so an unset option is never null.
     */
    public static final class Builder {

        private boolean audio = true;
        private boolean video;
        private boolean autoReconnect;
        private boolean dataChannel;
        @NonNull
        private VideoOptions videoOptions = VideoOptions.builder().build();
        @NonNull
        private AudioOptions audioOptions = AudioOptions.builder().build();
        @NonNull
        private RecordingOptions recordingOptions = RecordingOptions.builder().build();
        /**
         * Starts empty so build() never passes a null map.
         */
        @NonNull
        private Map<String, String> customData = new HashMap<>();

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
         * Toggles whether the call should have video track at all. The default value is {@code false}.
         */
        public Builder video(boolean video) {
            this.video = video;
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
         * Provides audio options for the call.
         * Cannot be null.
         */
        public Builder audioOptions(@NonNull AudioOptions audioOptions) {
            // Fails here with NullPointerException rather than later, which keeps the @NonNull
            // field contract.
            Objects.requireNonNull(audioOptions, "Parameter 'audioOptions' cannot be null");
            this.audioOptions = audioOptions;
            return this;
        }

        /**
         * Provides video options for the call.
         * Cannot be null.
         */
        public Builder videoOptions(@NonNull VideoOptions videoOptions) {
            Objects.requireNonNull(videoOptions, "Parameter 'videoOptions' cannot be null");
            this.videoOptions = videoOptions;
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
         * Toggles whether the call should have a data channel. The default value is {@code false}.
         */
        public Builder dataChannel(boolean dataChannel) {
            this.dataChannel = dataChannel;
            return this;
        }

        /**
         * The builder is not reset, so it can be called again; each call returns a new instance
         * from the current state.
         */
        public RoomCallOptions build() {
            return new RoomCallOptions(
                    audio,
                    audioOptions,
                    video,
                    videoOptions,
                    recordingOptions,
                    customData,
                    dataChannel,
                    autoReconnect
            );
        }
    }
}
