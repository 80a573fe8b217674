package com.brarotro.webrtc.sdk.impl.device.wired;

/**
 * Callbacks raised by WiredHeadsetReceiver on plug and unplug broadcasts.
 */
public interface WiredHeadsetReceiverListener {

    void onWiredHeadsetConnected(String name);

    void onWiredHeadsetDisconnected();
}
