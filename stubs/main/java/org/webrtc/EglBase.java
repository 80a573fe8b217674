// Stand-in for the WebRTC library (org.webrtc): a plain engine without media, for running the SDK on the JVM.
package org.webrtc;

import android.opengl.EGL14;

/** No EGL here: an EglBase only hands out a context object for the renderers, which draw nothing. */
public interface EglBase {
    int[] CONFIG_PLAIN = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, 4, EGL14.EGL_NONE};
    int[] CONFIG_PIXEL_RGBA_BUFFER = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, 4, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};

    interface Context {
    }

    Context getEglBaseContext();

    static EglBase14 createEgl14(int[] configAttributes) {
        Context context = new Context() { };
        return () -> context;
    }

    static EglBase10 createEgl10(int[] configAttributes) {
        Context context = new Context() { };
        return () -> context;
    }
}
