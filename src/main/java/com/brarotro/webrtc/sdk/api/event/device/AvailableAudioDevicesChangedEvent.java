/*
 * Immutable event holding the full set of audio devices now available; the set reference is kept
 * as passed, so later changes by the caller show through the getter.
 */
package com.brarotro.webrtc.sdk.api.event.device;

import com.brarotro.webrtc.sdk.api.model.device.AudioDevice;

import java.util.Set;

/** Event received when the set of available audio devices changed. */
public class AvailableAudioDevicesChangedEvent {

    private final Set<AudioDevice> availableAudioDevices;

    public AvailableAudioDevicesChangedEvent(Set<AudioDevice> availableAudioDevices) {
        this.availableAudioDevices = availableAudioDevices;
    }

    public Set<AudioDevice> getAvailableAudioDevices() {
        return availableAudioDevices;
    }
}
