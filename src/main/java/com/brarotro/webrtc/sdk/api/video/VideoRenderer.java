package com.brarotro.webrtc.sdk.api.video;

import android.content.Context;
import android.util.AttributeSet;

import com.brarotro.webrtc.sdk.impl.util.RTCFactory;

import org.webrtc.SurfaceViewRenderer;

/**
 * RTC Video surface for rendering video from the {@link RTCVideoTrack}.
 * Must be initialized via {@link #init()} method.
 * @see SurfaceViewRenderer for more methods available.
 */
public class VideoRenderer extends SurfaceViewRenderer {

    public VideoRenderer(Context context) {
        super(context);
    }

    public VideoRenderer(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Uses the shared EGL context from RTCFactory; the null argument registers no renderer event
     * listener. Call before attaching as sink.
     */
    public void init() {
        init(RTCFactory.getEglBaseContext(), null);
    }

}
