/*
 * Frame source that is initialized, pulled one frame at a time through requestNext, then
 * destroyed.
 */
package com.brarotro.webrtc.sdk.videofilter;

import androidx.annotation.UiThread;

public interface FrameProvider {

    @UiThread
    void initialize(int width, int height);

    void configureFramerate(int filterFps);

    void requestNext();

    @UiThread
    void destroy();
}
