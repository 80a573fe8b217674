/*
 * Logs one info line for each data channel callback and does nothing more; it never reads the
 * message buffer, the previous buffered amount or the channel state.
 */
package com.brarotro.webrtc.sdk.impl.call.observer;

import com.brarotro.webrtc.sdk.logging.Logger;

import org.webrtc.DataChannel;

public class DefaultDataChannelObserver implements DataChannel.Observer {

    private static final Logger LOGGER = Logger.getLogger(DefaultDataChannelObserver.class.getName());

    @Override
    public void onBufferedAmountChange(long previousAmount) {
        LOGGER.info("[DATA CHANNEL] Buffered amount changed.");
    }

    @Override
    public void onStateChange() {
        LOGGER.info("[DATA CHANNEL] State changed.");
    }

    @Override
    public void onMessage(DataChannel.Buffer buffer) {
        // Only the arrival is logged; the payload is dropped.
        LOGGER.info("[DATA CHANNEL] Message received.");
    }
}
