package com.brarotro.webrtc.sdk.api.options;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Specific options related to One-2-One call operation.
 */
public class WebrtcCallOptions extends CallOptions {

    /**
     * Video and data channel settings exist only on these one-to-one options; the audio,
     * recording, custom data and reconnect settings live in CallOptions.
     */
    private final boolean video;
    @NonNull
    private final VideoOptions videoOptions;
    private final boolean dataChannel;

    /**
     * Private, so instances come only from Builder. Recording options come before video here,
     * unlike the room options, so keep build() in step with this parameter order when adding
     * fields.
     */
    private WebrtcCallOptions(
            boolean audio,
            @NonNull AudioOptions audioOptions,
            @NonNull RecordingOptions recordingOptions,
            boolean video,
            @NonNull VideoOptions videoOptions,
            @NonNull Map<String, String> customData,
            boolean dataChannel,
            boolean autoReconnect
    ) {
        super(audio, audioOptions, recordingOptions, customData, autoReconnect);
        this.video = video;
        this.videoOptions = videoOptions;
        this.dataChannel = dataChannel;
    }

    public boolean isVideo() {
        return video;
    }

    @NonNull
    public VideoOptions getVideoOptions() {
        return videoOptions;
    }

    public boolean isDataChannel() {
        return dataChannel;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private boolean audio = true;
        /**
         * Defaults to false through the Java field default.
         */
        private boolean video;
        @NonNull
        private VideoOptions videoOptions = VideoOptions.builder().build();
        @NonNull
        private RecordingOptions recordingOptions = RecordingOptions.builder().build();
        @NonNull
        private Map<String, String> customData = new HashMap<>();
        /**
         * Starts from the audio builder's defaults, so it is never null unless replaced.
         */
        @NonNull
        private AudioOptions audioOptions = AudioOptions.builder().build();
        private boolean dataChannel;
        private boolean autoReconnect;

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
         * Toggles whether the call should have video track at all.
         */
        public Builder video(boolean video) {
            this.video = video;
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
         * Provides audio options for the call.
         * Cannot be null.
         */
        public Builder audioOptions(@NonNull AudioOptions audioOptions) {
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
         * Toggles whether the call should reconnect automatically in case of connection problems. The default value is {@code false}.
         */
        public Builder autoReconnect(boolean autoReconnect) {
            this.autoReconnect = autoReconnect;
            return this;
        }

        /**
         * The builder is not reset, so this can be called again; each call returns a new instance.
         */
        public WebrtcCallOptions build() {
            return new WebrtcCallOptions(
                    audio,
                    audioOptions,
                    recordingOptions,
                    video,
                    videoOptions,
                    customData,
                    dataChannel,
                    autoReconnect
            );
        }
    }
}
