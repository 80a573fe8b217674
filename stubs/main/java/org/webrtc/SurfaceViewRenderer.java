// Stand-in for the WebRTC library (org.webrtc): a plain engine without media, for running the SDK on the JVM.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/** A plain SurfaceView that takes frames once initialized; it draws them through its holder's surface when it has one. */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private final SurfaceEglRenderer eglRenderer = new SurfaceEglRenderer("SurfaceViewRenderer");

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        eglRenderer.init(sharedContext, rendererEvents, EglBase.CONFIG_PLAIN, new GlRectDrawer());
        eglRenderer.createEglSurface(getHolder().getSurface());
    }

    @Override
    public void onFrame(VideoFrame frame) {
        eglRenderer.onFrame(frame);
    }
}
