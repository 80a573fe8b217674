/*
 * Implements the audio device listener with empty callbacks. Changes to the available device list
 * and to the active device both reach a handler that does nothing.
 */
package com.brarotro.webrtc.sdk.impl.event.listener;

import androidx.annotation.NonNull;

import com.brarotro.webrtc.sdk.api.event.device.ActiveAudioDeviceChangedEvent;
import com.brarotro.webrtc.sdk.api.event.device.AvailableAudioDevicesChangedEvent;
import com.brarotro.webrtc.sdk.api.event.listener.AudioDeviceEventListener;

public class DefaultAudioDeviceEventListener implements AudioDeviceEventListener {

    /**
     * Does nothing on purpose; the event is accepted and dropped.
     */
    @Override
    public void onAvailableAudioDevicesChanged(@NonNull AvailableAudioDevicesChangedEvent availableAudioDevicesChangedEvent) {
    }

    /**
     * Does nothing, like the available-devices callback.
     */
    @Override
    public void onActiveAudioDeviceChanged(@NonNull ActiveAudioDeviceChangedEvent activeAudioDeviceChangedEvent) {
    }
}
