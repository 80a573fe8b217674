/*
 * Ignores changes in both local and remote network quality; a subclass overrides one or both
 * callbacks to react to them.
 */
package com.brarotro.webrtc.sdk.impl.event;

import com.brarotro.webrtc.sdk.api.event.NetworkQualityListener;
import com.brarotro.webrtc.sdk.api.event.network.NetworkQualityChangedEvent;

public class DefaultNetworkQualityListener implements NetworkQualityListener {

    @Override
    public void onNetworkQualityChanged(NetworkQualityChangedEvent networkQualityChangedEvent) {
        // empty impl
    }

    /**
     * Remote quality changes arrive as the same event type as local ones.
     */
    @Override
    public void onRemoteNetworkQualityChanged(NetworkQualityChangedEvent remoteNetworkQualityChangedEvent) {
        // empty impl
    }
}
