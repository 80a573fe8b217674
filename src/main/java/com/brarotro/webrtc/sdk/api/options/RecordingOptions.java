package com.brarotro.webrtc.sdk.api.options;

import androidx.annotation.NonNull;

import java.util.Objects;

/**
 * User can set specific recordingType to regulate whether the recording of the call should be performed and of which {@link RecordingType}.
 * Initially set to UNDEFINED.
 */
public class RecordingOptions {

    /**
     * Never null: the builder starts it at UNDEFINED and rejects null.
     */
    @NonNull
    private final RecordingType recordingType;


    /**
     * Private, so every instance comes through the Builder and its null check.
     */
    private RecordingOptions(@NonNull RecordingType recordingType) {
        this.recordingType = recordingType;
    }

    /**
     * Regulates the recording of the call using the {@link RecordingType}
     */
    @NonNull
    public RecordingType getRecordingType() {
        return recordingType;
    }

    /**
     * @return RecordingOptions builder
     */
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        @NonNull
        private RecordingType recordingType = RecordingType.UNDEFINED;

        private Builder() {
        }

        public Builder recordingType(@NonNull RecordingType recordingType) {
            // Null throws NullPointerException at once instead of producing options with no
            // recording type.
            Objects.requireNonNull(recordingType, "Parameter 'recordingType' cannot be null");
            this.recordingType = recordingType;
            return this;
        }

        public RecordingOptions build() {
            return new RecordingOptions(recordingType);
        }
    }
}
