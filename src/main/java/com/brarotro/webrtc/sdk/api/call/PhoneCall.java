package com.brarotro.webrtc.sdk.api.call;

import com.brarotro.webrtc.sdk.api.event.listener.PhoneCallEventListener;
import com.brarotro.webrtc.sdk.api.options.PhoneCallOptions;

/**
 * Outgoing PSTN call
 */
public interface PhoneCall extends Call {

    /**
     * Gets the applied options
     * @return options map
     */
    @Override
    PhoneCallOptions options();

    /**
     * Sets call event listener.
     * @param listener event listener for phone call
     */
    void setEventListener(PhoneCallEventListener listener);

    /**
     * Gets call event listener.
     * @return call event listener
     */
    PhoneCallEventListener getEventListener();
}
