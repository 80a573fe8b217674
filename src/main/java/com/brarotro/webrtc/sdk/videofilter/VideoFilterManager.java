/*
 * Services a VideoFilter gets from its manager: return processed frames, report errors, read the
 * output framerate, reach the filter thread and change how many frames it is sent.
 */
package com.brarotro.webrtc.sdk.videofilter;

import android.graphics.Bitmap;
import android.os.Handler;

import androidx.annotation.NonNull;

public interface VideoFilterManager {

    int getCurrentFramerate();

    void notifyError(VideoFilterException videoFilterException);

    void notifyFrameProcessed(Bitmap bitmap, int rotation, long timestampNs);

    @NonNull VideoFilter getVideoFilter();

    Handler getFilterHandler();

    void configureFramerate(int filterFps);
}
