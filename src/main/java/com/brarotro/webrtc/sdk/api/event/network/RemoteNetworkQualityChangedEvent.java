package com.brarotro.webrtc.sdk.api.event.network;

import com.brarotro.webrtc.sdk.api.model.network.NetworkQuality;

/** Represents event about change of the remote participant's network quality. */
public class RemoteNetworkQualityChangedEvent {

    private final NetworkQuality networkQuality;

    public RemoteNetworkQualityChangedEvent(NetworkQuality networkQuality) {
        this.networkQuality = networkQuality;
    }

    public NetworkQuality getNetworkQuality() {
        return networkQuality;
    }
}
