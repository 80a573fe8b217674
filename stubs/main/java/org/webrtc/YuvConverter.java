// Stand-in for the WebRTC library (org.webrtc): a plain engine without media, for running the SDK on the JVM.
package org.webrtc;

/** No GL here: the texture cannot be read back, so the I420 buffer has the texture size and is black. */
public class YuvConverter {
    public VideoFrame.I420Buffer convert(VideoFrame.TextureBuffer textureBuffer) {
        return new JavaI420Buffer(textureBuffer.getWidth(), textureBuffer.getHeight(), 16, 128, 128);
    }

    public void release() {
    }
}
