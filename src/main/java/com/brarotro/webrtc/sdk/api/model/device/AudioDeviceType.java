/*
 * Enum of audio device kinds, each with a display label and a priority, where Bluetooth at 4
 * outranks speaker at 1.
 */
package com.brarotro.webrtc.sdk.api.model.device;

/** Type of audio device; a higher priority level is preferred. */
public enum AudioDeviceType {
    BLUETOOTH("Bluetooth", 4),
    WIRED_HEADSET("Wired headset", 3),
    EARPIECE("Earpiece", 2),
    SPEAKER("Speaker", 1);

    /**
     * A label such as "Wired headset" is separate from the enum's own name(), which stays
     * "WIRED_HEADSET".
     */
    private final String name;
    private final int priorityLevel;

    AudioDeviceType(String name, int priorityLevel) {
        this.name = name;
        this.priorityLevel = priorityLevel;
    }

    public String getName() {
        return name;
    }

    public int getPriorityLevel() {
        return priorityLevel;
    }
}
