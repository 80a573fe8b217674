/*
 * Maps a recording-mode name to a new RecordingOptions with matching audio and video flags.
 */
package com.brarotro.webrtc.sdk.impl.util;

import com.brarotro.webrtc.sdk.api.call.options.RecordingOptions;

public final class RecordingOptionsResolver {

    private RecordingOptionsResolver() {
        throw new IllegalStateException("Cannot instantiate RecordingOptionsResolver class");
    }

    /**
     * Matching is exact and case-sensitive, so a null name or "audio_only" falls to the last
     * branch with both flags off.
     */
    public static RecordingOptions resolveByName(String name) {
        if ("AUDIO_VIDEO".equals(name)) {
            return RecordingOptions.builder().audio(true).video(true).build();
        } else if ("AUDIO_ONLY".equals(name)) {
            return RecordingOptions.builder().audio(true).video(false).build();
        } else if ("VIDEO_ONLY".equals(name)) {
            return RecordingOptions.builder().audio(false).video(true).build();
        } else {  // any other name is treated as no recording
            return RecordingOptions.builder().audio(false).video(false).build();
        }
    }
}
