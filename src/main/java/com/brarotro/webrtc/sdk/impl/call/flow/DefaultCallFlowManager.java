package com.brarotro.webrtc.sdk.impl.call.flow;

import android.net.wifi.WifiManager;

import androidx.annotation.NonNull;

/**
 * Keeps Wi-Fi in high-performance mode for the life of a call.
 */
public class DefaultCallFlowManager implements CallFlowManager {

    @NonNull
    private final WifiManager.WifiLock wifiLock;

    public DefaultCallFlowManager(@NonNull WifiManager.WifiLock wifiLock) {
        this.wifiLock = wifiLock;
    }

    @Override
    public void afterInit() {
        wifiLock.acquire();
    }

    @Override
    public void afterFinished() {
        wifiLock.release();
    }
}
