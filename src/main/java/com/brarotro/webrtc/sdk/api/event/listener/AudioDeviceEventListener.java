package com.brarotro.webrtc.sdk.api.event.listener;

import com.brarotro.webrtc.sdk.api.event.device.ActiveAudioDeviceChangedEvent;
import com.brarotro.webrtc.sdk.api.event.device.AvailableAudioDevicesChangedEvent;

/** Event listener for audio device changes. */
public interface AudioDeviceEventListener {

    /** Invoked when the set of available audio devices changed. */
    void onAvailableAudioDevicesChanged(AvailableAudioDevicesChangedEvent event);

    /** Invoked when the active audio device changed. */
    void onActiveAudioDeviceChanged(ActiveAudioDeviceChangedEvent event);
}
