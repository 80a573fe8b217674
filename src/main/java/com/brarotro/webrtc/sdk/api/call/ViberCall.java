package com.brarotro.webrtc.sdk.api.call;

import com.brarotro.webrtc.sdk.api.event.listener.ViberCallEventListener;
import com.brarotro.webrtc.sdk.api.options.ViberCallOptions;

/**
 * Outgoing VIBER call
 */
public interface ViberCall extends Call {

    /**
     * Gets the applied options
     * @return options map
     */
    @Override
    ViberCallOptions options();

    /**
     * Sets call event listener.
     * @param listener event listener for viber call
     */
    void setEventListener(ViberCallEventListener listener);

    /**
     * Gets call event listener.
     * @return call event listener
     */
    ViberCallEventListener getEventListener();
}
