package com.brarotro.webrtc.sdk.impl.event.listener;

import com.brarotro.webrtc.sdk.api.event.listener.NetworkQualityEventListener;
import com.brarotro.webrtc.sdk.api.event.network.NetworkQualityChangedEvent;

/**
 * Default implementation of {@link NetworkQualityEventListener} that ignores all events.
 */
public class DefaultNetworkQualityListener implements NetworkQualityEventListener {

    @Override
    public void onNetworkQualityChanged(NetworkQualityChangedEvent networkQualityChangedEvent) {
        // do nothing
    }
}
