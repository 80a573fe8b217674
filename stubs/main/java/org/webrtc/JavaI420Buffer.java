// Stand-in for the WebRTC library (org.webrtc): a plain engine without media, for running the SDK on the JVM.
package org.webrtc;

import java.nio.ByteBuffer;

/** An I420 buffer in Java memory: a Y plane and quarter-size U and V planes, each of one value. */
final class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int width;
    private final int height;
    final ByteBuffer dataY;
    final ByteBuffer dataU;
    final ByteBuffer dataV;

    JavaI420Buffer(int width, int height, int y, int u, int v) {
        this.width = width;
        this.height = height;
        int chroma = ((width + 1) / 2) * ((height + 1) / 2);
        dataY = fill(width * height, y);
        dataU = fill(chroma, u);
        dataV = fill(chroma, v);
    }

    private static ByteBuffer fill(int size, int value) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(size);
        while (buffer.hasRemaining()) {
            buffer.put((byte) value);
        }
        buffer.flip();
        return buffer;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }
}
