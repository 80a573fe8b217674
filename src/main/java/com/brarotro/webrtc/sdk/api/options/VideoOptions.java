package com.brarotro.webrtc.sdk.api.options;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.brarotro.webrtc.sdk.videofilter.VideoFilter;

import java.util.Objects;

/**
 * Specific options related for video and its processing.
 */
public class VideoOptions {

    /**
     * All fields are set once through Builder; only videoFilter may be null.
     */
    @NonNull
    private final CameraOrientation cameraOrientation;
    @NonNull
    private final VideoMode videoMode;
    @Nullable
    private final VideoFilter videoFilter;
    private final int screenShareFrameRate;
    private final int cameraVideoFrameRate;

    /**
     * FRONT is the builder default.
     */
    public enum CameraOrientation {
        FRONT, BACK
    }

    /**
     * Determines how the receiver(s) of the video should treat incoming video stream.
     */
    public enum VideoMode {
        /**
         * PRESENTATION is the builder default.
         */
        GRID, PRESENTATION
    }

    private VideoOptions(
            @NonNull CameraOrientation cameraOrientation,
            @NonNull VideoMode videoMode,
            @Nullable VideoFilter videoFilter,
            int screenShareFrameRate,
            int cameraVideoFrameRate
    ) {
        this.cameraOrientation = cameraOrientation;
        this.videoMode = videoMode;
        this.videoFilter = videoFilter;
        this.screenShareFrameRate = screenShareFrameRate;
        this.cameraVideoFrameRate = cameraVideoFrameRate;
    }

    @NonNull
    public CameraOrientation getCameraOrientation() {
        return cameraOrientation;
    }

    @NonNull
    public VideoMode getVideoMode() {
        return videoMode;
    }

    /**
     * The API 29 annotation is a lint check only and does not block the call at runtime. Returns
     * null when no filter was set.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    @Nullable
    public VideoFilter getVideoFilter() {
        return videoFilter;
    }

    public int getScreenShareFrameRate() {
        return screenShareFrameRate;
    }

    public int getCameraVideoFrameRate() {
        return cameraVideoFrameRate;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private CameraOrientation cameraOrientation = CameraOrientation.FRONT;
        private VideoMode videoMode = VideoMode.PRESENTATION;
        private VideoFilter videoFilter = null;
        /**
         * Frame rates are plain ints stored as given. The default screen share rate is 8 and the
         * camera rate is 24, so a camera feed gets three times the screen share rate unless
         * changed.
         */
        private int screenShareFrameRate = 8;
        private int cameraVideoFrameRate = 24;

        private Builder() {
        }

        /**
         * Provides desired camera orientation for the call. The default value is {@code CameraOrientation.FRONT}.
         * Cannot be null.
         */
        public Builder cameraOrientation(CameraOrientation cameraOrientation) {
            Objects.requireNonNull(cameraOrientation, "Parameter 'cameraOrientation' cannot be null");
            this.cameraOrientation = cameraOrientation;
            return this;
        }

        /**
         * Provides desired video mode for the call. The default value is {@code VideoMode.PRESENTATION}.
         * Cannot be null.
         */
        public Builder videoMode(VideoMode videoMode) {
            Objects.requireNonNull(videoMode, "Parameter 'videoMode' cannot be null");
            this.videoMode = videoMode;
            return this;
        }

        /**
         * Provides video filter for the call's video feeds. Supported for Android 10 or higher. Default is {@code null}.
         */
        @RequiresApi(api = Build.VERSION_CODES.Q)
        public Builder videoFilter(VideoFilter videoFilter) {
            // Accepts null, which clears a filter set earlier.
            this.videoFilter = videoFilter;
            return this;
        }

        /**
         * Provides screen share frame rate. The default value is {@code 8}.
         */
        public Builder screenShareFrameRate(int screenShareFrameRate) {
            // The value is stored as given, with no range check.
            this.screenShareFrameRate = screenShareFrameRate;
            return this;
        }

        /**
         * Provides camera video frame rate. The default value is {@code 24}.
         */
        public Builder cameraVideoFrameRate(int cameraVideoFrameRate) {
            this.cameraVideoFrameRate = cameraVideoFrameRate;
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions(
                    cameraOrientation,
                    videoMode,
                    videoFilter,
                    screenShareFrameRate,
                    cameraVideoFrameRate
            );
        }
    }
}
