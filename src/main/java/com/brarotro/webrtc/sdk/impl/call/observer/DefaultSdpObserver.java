/*
 * Logs the outcome of creating and setting session descriptions, with successes at info level and
 * failures at warn level along with the error text; nothing is passed on or retried.
 */
package com.brarotro.webrtc.sdk.impl.call.observer;

import com.brarotro.webrtc.sdk.logging.Logger;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class DefaultSdpObserver implements SdpObserver {

    private static final Logger LOGGER = Logger.getLogger(DefaultSdpObserver.class.getName());

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        // The %s conversion goes through String.valueOf, so a null description logs as null.
        LOGGER.info(String.format("[SDO] Session description created: %s", sessionDescription));
    }

    @Override
    public void onSetSuccess() {
        LOGGER.info("[SDO] Session description set successfully.");
    }

    @Override
    public void onCreateFailure(String error) {
        LOGGER.warn(String.format("[SDO] Failed to create session description: %s", error));
    }

    @Override
    public void onSetFailure(String error) {
        LOGGER.warn(String.format("[SDO] Failed to set session description: %s", error));
    }

}
