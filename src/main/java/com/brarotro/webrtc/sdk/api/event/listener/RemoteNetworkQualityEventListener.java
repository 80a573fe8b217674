package com.brarotro.webrtc.sdk.api.event.listener;

import com.brarotro.webrtc.sdk.api.event.network.RemoteNetworkQualityChangedEvent;

/** Event listener for network quality changes of the remote participant. */
public interface RemoteNetworkQualityEventListener {

    void onRemoteNetworkQualityChanged(RemoteNetworkQualityChangedEvent event);
}
