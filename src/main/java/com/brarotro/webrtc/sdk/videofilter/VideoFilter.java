/*
 * Pluggable filter run by its manager: started with the frame size and a context, fed one bitmap
 * at a time through applyFilter, then stopped; errors go to an EventListener.
 */
package com.brarotro.webrtc.sdk.videofilter;

import android.content.Context;
import android.graphics.Bitmap;

public interface VideoFilter {

    void start(int width, int height, int sourceFps, Context context, VideoFilterManager manager) throws VideoFilterException;

    void stop();

    void applyFilter(Bitmap image, int rotation, long timestampNs);

    interface EventListener {
        void onError(VideoFilterException videoFilterException);
    }
}
