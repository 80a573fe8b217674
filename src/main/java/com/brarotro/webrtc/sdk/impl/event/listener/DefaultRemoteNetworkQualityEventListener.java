/*
 * Implements the remote network quality listener with one empty callback. Remote quality change
 * events that reach this handler are ignored and nothing is recorded.
 */
package com.brarotro.webrtc.sdk.impl.event.listener;

import com.brarotro.webrtc.sdk.api.event.listener.RemoteNetworkQualityEventListener;
import com.brarotro.webrtc.sdk.api.event.network.RemoteNetworkQualityChangedEvent;

public class DefaultRemoteNetworkQualityEventListener implements RemoteNetworkQualityEventListener {

    @Override
    public void onRemoteNetworkQualityChanged(RemoteNetworkQualityChangedEvent remoteNetworkQualityChangedEvent) {

    }
}
