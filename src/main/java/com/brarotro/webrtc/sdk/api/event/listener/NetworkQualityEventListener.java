package com.brarotro.webrtc.sdk.api.event.listener;

import com.brarotro.webrtc.sdk.api.event.network.NetworkQualityChangedEvent;

/**
 * Event listener for network quality changes in the active call.
 */
public interface NetworkQualityEventListener {

    /**
     * Invoked when network quality level in the active call changed.
     *
     * @param networkQualityChangedEvent network quality instance with quality level and statistic
     */
    void onNetworkQualityChanged(NetworkQualityChangedEvent networkQualityChangedEvent);

}
