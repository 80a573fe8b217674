// Stand-in for the WebRTC library (org.webrtc): a plain engine without media, for running the SDK on the JVM.
package org.webrtc;

import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Surface;

/** No EGL here: each frame's solid colour is drawn into the surface given, through its canvas. */
public class EglRenderer implements VideoSink {
    private final String name;
    private volatile Surface surface;

    public EglRenderer(String name) {
        this.name = name;
    }

    public void createEglSurface(Surface surface) {
        this.surface = surface;
    }

    /** Later frames are dropped. */
    public void release() {
        surface = null;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        Surface target = surface;
        if (target == null) {
            return;
        }
        synchronized (this) {
            Canvas canvas = target.lockCanvas(null);
            canvas.drawColor(colorOf(frame.buffer));
            target.unlockCanvasAndPost(canvas);
        }
    }

    /** The frame's colour in RGB (BT.601 from its Y, U and V values); black for a buffer without data. */
    private static int colorOf(VideoFrame.Buffer buffer) {
        if (!(buffer instanceof JavaI420Buffer)) {
            return Color.BLACK;
        }
        JavaI420Buffer i420 = (JavaI420Buffer) buffer;
        double y = 1.164 * ((i420.dataY.get(0) & 0xff) - 16);
        int u = (i420.dataU.get(0) & 0xff) - 128;
        int v = (i420.dataV.get(0) & 0xff) - 128;
        return Color.rgb(clamp(y + 1.596 * v), clamp(y - 0.392 * u - 0.813 * v), clamp(y + 2.017 * u));
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
