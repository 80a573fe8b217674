package com.brarotro.webrtc.sdk.impl.event.listener;

import com.brarotro.webrtc.sdk.api.event.listener.NetworkQualityListener;
import com.brarotro.webrtc.sdk.api.event.network.NetworkQualityChangedEvent;

/**
 * Default implementation of {@link NetworkQualityListener} that ignores all events.
 */
public class DefaultNetworkQualityListener implements NetworkQualityListener {

    @Override
    public void onNetworkQualityChanged(NetworkQualityChangedEvent networkQualityChangedEvent) {
        // do nothing
    }
}
