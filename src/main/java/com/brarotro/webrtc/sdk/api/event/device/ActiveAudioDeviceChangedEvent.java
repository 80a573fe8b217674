/*
 * Immutable event holding the audio device that is now active; the constructor stores it and the
 * getter returns the same AudioDevice object.
 */
package com.brarotro.webrtc.sdk.api.event.device;

import com.brarotro.webrtc.sdk.api.model.device.AudioDevice;

/** Event received when the active audio device changed. */
public class ActiveAudioDeviceChangedEvent {

    private final AudioDevice activeAudioDevice;

    public ActiveAudioDeviceChangedEvent(AudioDevice activeAudioDevice) {
        this.activeAudioDevice = activeAudioDevice;
    }

    public AudioDevice getActiveAudioDevice() {
        return activeAudioDevice;
    }
}
