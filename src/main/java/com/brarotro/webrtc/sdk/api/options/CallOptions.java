/*
 * Holds the call settings shared by its subclasses, such as phone calls: the audio flag, audio and
 * recording options, custom data and the auto reconnect flag, all fixed at construction.
 */
package com.brarotro.webrtc.sdk.api.options;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.Objects;

public class CallOptions {
    private final boolean audio;
    @NonNull
    private final AudioOptions audioOptions;
    @NonNull
    private final RecordingOptions recordingOptions;
    @NonNull
    private final Map<String, String> customData;
    private final boolean autoReconnect;

    protected CallOptions(boolean audio, @NonNull AudioOptions audioOptions, @NonNull RecordingOptions recordingOptions, @NonNull Map<String, String> customData, boolean autoReconnect) {
        // All three checks run before any field is assigned, so a null argument throws
        // NullPointerException naming that parameter and no partly filled object is created.
        Objects.requireNonNull(audioOptions, "Parameter 'audioOptions' cannot be null");
        Objects.requireNonNull(recordingOptions, "Parameter 'recordingOptions' cannot be null");
        Objects.requireNonNull(customData, "Parameter 'customData' cannot be null");
        this.audio = audio;
        this.audioOptions = audioOptions;
        this.recordingOptions = recordingOptions;
        this.customData = customData;
        this.autoReconnect = autoReconnect;
    }

    /**
     * Audio stream flag of the call
     */
    public boolean isAudio() {
        return audio;
    }

    @NonNull
    public AudioOptions getAudioOptions() {
        return audioOptions;
    }

    @NonNull
    public RecordingOptions getRecordingOptions() {
        return recordingOptions;
    }

    @NonNull
    public Map<String, String> getCustomData() {
        // Returns the held map itself rather than a copy.
        return customData;
    }

    /**
     * Flag that indicates that WebRTC call should make new webrtc connection when disconnected
     */
    public boolean isAutoReconnect() {
        return autoReconnect;
    }

}
