// Stand-in for the WebRTC library (org.webrtc): a plain engine without media, for running the SDK on the JVM.
package org.webrtc;

/** Draws nothing. */
public class GlRectDrawer implements RendererCommon.GlDrawer {
}
