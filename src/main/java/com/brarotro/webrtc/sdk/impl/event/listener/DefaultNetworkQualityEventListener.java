/*
 * Implements the network quality listener with one empty callback. Quality change events that
 * reach this handler are dropped without being stored.
 */
package com.brarotro.webrtc.sdk.impl.event.listener;

import com.brarotro.webrtc.sdk.api.event.listener.NetworkQualityEventListener;
import com.brarotro.webrtc.sdk.api.event.network.NetworkQualityChangedEvent;

public class DefaultNetworkQualityEventListener implements NetworkQualityEventListener {

    @Override
    public void onNetworkQualityChanged(NetworkQualityChangedEvent networkQualityChangedEvent) {

    }
}
