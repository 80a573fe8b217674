package com.brarotro.webrtc.sdk.impl.call.flow;

/**
 * Connects what happens during the WebRTC call lifecycle.
 */
public interface CallFlowManager {

    /**
     * Lifecycle hooks with no arguments or results.
     */
    void afterInit();

    void afterFinished();

}
