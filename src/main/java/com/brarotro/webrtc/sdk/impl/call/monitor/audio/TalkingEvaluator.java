package com.brarotro.webrtc.sdk.impl.call.monitor.audio;

/**
 * Decides from the energy of one sample chunk whether the user is talking.
 */
public interface TalkingEvaluator {
    boolean evaluate(double avgAudioEnergy);
}
