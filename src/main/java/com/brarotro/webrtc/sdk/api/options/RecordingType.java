package com.brarotro.webrtc.sdk.api.options;

/** Type of call recording. */
public enum RecordingType {
    UNDEFINED, AUDIO_ONLY, VIDEO_ONLY, AUDIO_VIDEO
}
