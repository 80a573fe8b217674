/*
 * Contract for preparing audio before a call, restoring it after, and reading or setting the
 * speakerphone.
 */
package com.brarotro.webrtc.sdk.impl.call.audio;

public interface RTCAudioHandler {

    void beforeCall();

    void afterCall();

    void speakerphone(boolean speakerphone);

    boolean speakerphone();

}
