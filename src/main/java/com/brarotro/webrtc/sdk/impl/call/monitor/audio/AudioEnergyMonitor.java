/*
 * Receives recorded microphone sample buffers and can be started, stopped and destroyed.
 */
package com.brarotro.webrtc.sdk.impl.call.monitor.audio;

import org.webrtc.audio.JavaAudioDeviceModule;

public interface AudioEnergyMonitor extends JavaAudioDeviceModule.SamplesReadyCallback {
    void start();
    void stop();
    void destroy();
}
