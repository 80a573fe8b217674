/*
 * Immutable settings for joining a conference, created only through the Builder because the
 * constructor is private. The builder starts with audio on, video off and no VideoOptions, and
 * each build call copies its current values into a new object, so one builder can produce several
 * variants.
 */
package com.brarotro.webrtc.sdk.api.conference.options;

import com.brarotro.webrtc.sdk.api.options.VideoOptions;

public class ConferenceOptions {

    private final boolean video;
    private final boolean audio;
    private final VideoOptions videoOptions;

    /**
     * Parameters run audio then video, the reverse of the field order; build passes them in this
     * order.
     */
    private ConferenceOptions(boolean audio, boolean video, VideoOptions videoOptions) {
        this.audio = audio;
        this.video = video;
        this.videoOptions = videoOptions;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean isVideo() {
        return video;
    }

    public boolean isAudio() {
        return audio;
    }

    public VideoOptions getVideoOptions() {
        return videoOptions;
    }

    public static final class Builder {
        private boolean audio = true;
        private boolean video = false;
        /**
         * Stays null unless videoOptions is called before build.
         */
        private VideoOptions videoOptions;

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

        public Builder videoOptions(VideoOptions videoOptions) {
            this.videoOptions = videoOptions;
            return this;
        }

        public ConferenceOptions build() {
            return new ConferenceOptions(audio, video, videoOptions);
        }
    }
}
