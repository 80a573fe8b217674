package com.brarotro.webrtc.sdk.api.device;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brarotro.webrtc.sdk.api.event.listener.AudioDeviceEventListener;
import com.brarotro.webrtc.sdk.api.exception.MissingPermissionsException;
import com.brarotro.webrtc.sdk.api.model.device.AudioDevice;

import java.util.Set;

/**
 * Provides methods to interact with underlying audio implementation used during WebRTC sessions (e.g.
 * selecting audio device routing destination).
 */
public interface AudioDeviceManager {

    /**
     * Sets an instance of {@link AudioDeviceEventListener} to receive audio device related events
     * (e.g. when a connected Bluetooth headset becomes unavailable).
     *
     * @param audioDeviceEventListener the listener that will receive audio device events or null if none should receive.
     */
    void setAudioDeviceEventListener(@Nullable AudioDeviceEventListener audioDeviceEventListener);

    /**
     * Returns the reference to user-specified implementation of {@link AudioDeviceEventListener} that was
     * previously supplied to {@link #setAudioDeviceEventListener(AudioDeviceEventListener)}.
     * <p>
     * Returns null in cases where listener was not previously set or it was previously set to null.
     *
     * @return the reference to user-specified implementation of {@link AudioDeviceEventListener} or null if no listening is activated.
     */
    @Nullable
    AudioDeviceEventListener getAudioDeviceEventListener();

    /**
     * Returns the currently selected audio device to be used for sending/receiving audio from
     * a WebRTC session.
     *
     * @return currently selected audio device or null.
     */
    @Nullable
    AudioDevice getActiveDevice();

    /**
     * Returns a set of all currently available audio devices to be used for sending/receiving
     * audio from a WebRTC session.
     *
     * @return set of available audio devices to be used for WebRTC sessions.
     */
    @NonNull
    Set<AudioDevice> getAvailableAudioDevices();

    /**
     * Chooses the audio device to be used for sending/receiving audio from a WebRTC session.
     * For example, you may wish to choose {@link AudioDevice#BLUETOOTH} audio-routing device.
     *
     * @param audioDevice desired device to route WebRTC audio, {@link AudioDevice}.
     * @throws MissingPermissionsException see {@link MissingPermissionsException} for more details.
     */
    void selectAudioDevice(@NonNull AudioDevice audioDevice) throws MissingPermissionsException;
}
