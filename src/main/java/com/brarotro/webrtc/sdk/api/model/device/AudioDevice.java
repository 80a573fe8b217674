package com.brarotro.webrtc.sdk.api.model.device;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * Class representing audio device on user's device.
 */
public class AudioDevice {

    public static final AudioDevice SPEAKER = new AudioDevice(AudioDeviceType.SPEAKER);
    public static final AudioDevice EARPIECE = new AudioDevice(AudioDeviceType.EARPIECE);

    @NonNull
    private final AudioDeviceType audioDeviceType;
    @NonNull
    private final String name;

    private final int priorityLevel;

    public AudioDevice(@NonNull AudioDeviceType audioDeviceType, @Nullable String name) {
        this.audioDeviceType = audioDeviceType;
        // A null name falls back to the type's own name.
        this.name = name != null ? name : audioDeviceType.getName();
        // Priority always comes from the type, so a custom name never changes it.
        this.priorityLevel = audioDeviceType.getPriorityLevel();
    }

    public AudioDevice(@NonNull AudioDeviceType audioDeviceType) {
        // Devices built this way from SPEAKER or EARPIECE equal the matching constants above.
        this(audioDeviceType, audioDeviceType.getName());
    }

    /**
     * @return {@link AudioDeviceType} the type of this {@link AudioDevice}.
     */
    @NonNull
    public AudioDeviceType getAudioDeviceType() {
        return audioDeviceType;
    }

    /**
     * @return string name of this {@link AudioDevice} device.
     */
    @NonNull
    public String getName() {
        return name;
    }

    /**
     * @return the priority level of this audio device, taken from its {@link AudioDeviceType}.
     */
    public int getPriorityLevel() {
        return priorityLevel;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AudioDevice that = (AudioDevice) o;
        // Equality uses type and name only. priorityLevel follows from the type, so it is left
        // out. Two devices of one type with different names are unequal.
        return audioDeviceType == that.audioDeviceType && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(audioDeviceType, name);
    }

}
