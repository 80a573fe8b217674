/*
 * Callbacks through which BluetoothManager reports headset connection changes and SCO audio link
 * changes.
 */
package com.brarotro.webrtc.sdk.impl.device.bluetooth;

public interface BluetoothHeadsetReceiverListener {

    void onBluetoothHeadsetConnected();

    void onBluetoothHeadsetAudioConnected();

    void onBluetoothHeadsetDisconnected();

    void onBluetoothHeadsetAudioDisconnected();
}
