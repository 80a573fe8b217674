package com.brarotro.webrtc.sdk.api.model.video;

import android.content.Context;
import android.util.AttributeSet;

import com.brarotro.webrtc.sdk.impl.util.RTCFactory;

import org.webrtc.SurfaceViewRenderer;

/**
 * A SurfaceViewRenderer that the SDK's video tracks accept as a sink. The constructors only pass
 * through, so one of the init overloads must run before frames are drawn.
 */
public class VideoRenderer extends SurfaceViewRenderer {

    public VideoRenderer(Context context) {
        super(context);
    }

    public VideoRenderer(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Initializes video renderer with the shared EGL context and no render event listener.
     */
    public void init() {
        init(RTCFactory.getEglBaseContext(), null);
    }
}
