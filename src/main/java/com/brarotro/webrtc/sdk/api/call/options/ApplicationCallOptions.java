/*
 * Call options are built with a fluent Builder. builder() returns a Builder that starts with
 * defaults, each setter overwrites one value and returns the same Builder for chaining, and
 * build() passes the current values to the private constructor. The defaults are audio on, video
 * off, default-built AudioOptions and VideoOptions, and an empty custom-data map. So build() with
 * no setters still gives non-null option objects. The getters return the stored values unchanged.
 */
package com.brarotro.webrtc.sdk.api.call.options;

import androidx.annotation.NonNull;

import com.brarotro.webrtc.sdk.api.options.AudioOptions;
import com.brarotro.webrtc.sdk.api.options.VideoOptions;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class ApplicationCallOptions {

    private final boolean audio;
    private final boolean video;
    private final AudioOptions audioOptions;
    private final VideoOptions videoOptions;
    /**
     * The map is held by reference, not copied, so later changes to the map passed to customData,
     * or to the one getCustomData returns, show up in this object.
     */
    private final Map<String, String> customData;

    private ApplicationCallOptions(boolean audio, boolean video, AudioOptions audioOptions,
                                   VideoOptions videoOptions, Map<String, String> customData) {
        this.audio = audio;
        this.video = video;
        this.audioOptions = audioOptions;
        this.videoOptions = videoOptions;
        this.customData = customData;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private boolean audio = true;
        private boolean video = false;
        @NonNull
        private AudioOptions audioOptions = AudioOptions.builder().build();
        @NonNull
        private VideoOptions videoOptions = VideoOptions.builder().build();
        /**
         * Every build() passes this same map instance, so two options built from one Builder share
         * it unless customData is replaced in between.
         */
        @NonNull
        private Map<String, String> customData = new HashMap<>();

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

        public Builder audioOptions(@NonNull AudioOptions audioOptions) {
            // A null argument throws a NullPointerException with this message, so build() always
            // receives a non-null value, either the default or one that was set.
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
            this.customData = customData;
            return this;
        }

        public ApplicationCallOptions build() {
            return new ApplicationCallOptions(audio, video, audioOptions, videoOptions, customData);
        }
    }

    public boolean isAudio() {
        return audio;
    }

    public boolean isVideo() {
        return video;
    }

    public AudioOptions getAudioOptions() {
        return audioOptions;
    }

    public VideoOptions getVideoOptions() {
        return videoOptions;
    }

    public Map<String, String> getCustomData() {
        return customData;
    }
}
