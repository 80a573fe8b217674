/*
 * Describes an application call as an immutable set of values built through the nested Builder:
 * the builder starts with defaults, each setter overwrites one value, and build folds an optional
 * entity id into the platform options before calling the protected constructor. Null checks live
 * in the builder setters, not in the constructor, which subclasses reuse to copy an existing
 * instance. Nested AudioOptions and VideoOptions are held as given.
 */
package com.brarotro.webrtc.sdk.api.options;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class ApplicationCallOptions {
    private final boolean audio;
    private final boolean video;
    @NonNull
    private final AudioOptions audioOptions;
    @NonNull
    private final VideoOptions videoOptions;
    @NonNull
    private final Map<String, String> customData;
    private final boolean dataChannel;
    @Nullable
    private final PlatformOptions platformOptions;
    private final boolean autoReconnect;

    /**
     * Assigns every argument unchecked, so callers other than the Builder must themselves pass
     * non-null audio options, video options and custom data.
     */
    protected ApplicationCallOptions(boolean audio, boolean video, @NonNull AudioOptions audioOptions, @NonNull VideoOptions videoOptions, @NonNull Map<String, String> customData, boolean dataChannel, @Nullable PlatformOptions platformOptions, boolean autoReconnect) {
        this.audio = audio;
        this.video = video;
        this.audioOptions = audioOptions;
        this.videoOptions = videoOptions;
        this.customData = customData;
        this.dataChannel = dataChannel;
        this.platformOptions = platformOptions;
        this.autoReconnect = autoReconnect;
    }

    /**
     * Audio stream flag of the call
     */
    public boolean isAudio() {
        return audio;
    }

    /**
     * Video stream flag of the call
     */
    public boolean isVideo() {
        return video;
    }

    /**
     * {@link AudioOptions}
     */
    @NonNull
    public AudioOptions getAudioOptions() {
        return audioOptions;
    }

    /**
     * {@link VideoOptions}
     */
    @NonNull
    public VideoOptions getVideoOptions() {
        return videoOptions;
    }

    /**
     * Map of all stored keys and values
     */
    @NonNull
    public Map<String, String> getCustomData() {
        // Returns the held map itself; the Builder copied the caller's map once, so later edits to
        // that original map do not reach this object.
        return customData;
    }

    /**
     * Flag use for establish of data channel connection.
     */
    public boolean isDataChannel() {
        return dataChannel;
    }

    @Nullable
    public PlatformOptions getPlatform() {
        // Null only when build saw neither platform options nor an entity id.
        return platformOptions;
    }

    public boolean isAutoReconnect(){
        return autoReconnect;
    }

    public static ApplicationCallOptions.Builder builder() {
        return new ApplicationCallOptions.Builder();
    }

    public static final class Builder {
        /**
         * With no setter called, build gives audio on, video and data channel off, default audio
         * and video options, empty custom data, no platform options and no auto reconnect.
         */
        private boolean audio = true;
        private boolean video;
        @Nullable
        private String entityId;
        @NonNull
        private AudioOptions audioOptions = AudioOptions.builder().build();
        @NonNull
        private VideoOptions videoOptions = VideoOptions.builder().build();
        @NonNull
        private Map<String, String> customData = new HashMap<>();
        private boolean dataChannel;
        @Nullable
        private PlatformOptions platformOptions;
        private boolean autoReconnect = false;

        private Builder() {
        }

        public Builder audio(boolean audio) {
            this.audio = audio;
            return this;
        }

        public Builder video(boolean video) {
            this.video = video;
            return this;
        }

        public Builder entityId(@Nullable String entityId) {
            this.entityId = entityId;
            return this;
        }

        public Builder audioOptions(@NonNull AudioOptions audioOptions) {
            Objects.requireNonNull(audioOptions, "Parameter 'audioOptions' cannot be null");
            this.audioOptions = audioOptions;
            return this;
        }

        public Builder videoOptions(@NonNull VideoOptions videoOptions) {
            Objects.requireNonNull(videoOptions, "Parameter 'videoOptions' cannot be null");
            this.videoOptions = videoOptions;
            return this;
        }

        public Builder customData(@NonNull Map<String, String> customData) {
            Objects.requireNonNull(customData, "Parameter 'customData' cannot be null");
            // Copies the map, so later edits by the caller do not leak in; a second call replaces
            // the earlier data instead of merging with it.
            this.customData = new HashMap<>(customData);
            return this;
        }

        public Builder dataChannel(boolean dataChannel) {
            this.dataChannel = dataChannel;
            return this;
        }

        /**
         * Additional options to provide platform with specific info for establishing call.
         *
         * @param platformOptions additional data to be passed on creating webrtc call
         */
        public Builder platform(@Nullable PlatformOptions platformOptions) {
            this.platformOptions = platformOptions;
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
         * An entity id set here travels in the platform options, beside their application id.
         */
        public ApplicationCallOptions build() {
            // With entityId null the platform options pass through untouched, possibly as null.
            // Otherwise a fresh PlatformOptions combines the application id from platformOptions,
            // or null if none were set, with the builder's entityId, which wins over any entity id
            // inside platformOptions: platform options with application id A and entity id X plus
            // entityId("Y") build to A with Y.
            PlatformOptions platform = entityId == null ? platformOptions : PlatformOptions.builder()
                    .applicationId(platformOptions != null ? platformOptions.getApplicationId() : null).entityId(entityId).build();
            return new ApplicationCallOptions( audio, video, audioOptions, videoOptions, customData, dataChannel, platform, autoReconnect);
        }
    }
}
