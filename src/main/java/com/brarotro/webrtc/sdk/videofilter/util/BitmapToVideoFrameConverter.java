/*
 * Uploads a Bitmap into one reused GL texture, wraps it as an RGB texture buffer with a rotation
 * matrix, and converts that through YuvConverter into an I420 VideoFrame. Call initialize before
 * convert and destroy at the end, with a GL context current on the calling thread.
 */
package com.brarotro.webrtc.sdk.videofilter.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import androidx.annotation.Nullable;

import org.webrtc.GlUtil;
import org.webrtc.TextureBufferImpl;
import org.webrtc.VideoFrame;
import org.webrtc.YuvConverter;

public class BitmapToVideoFrameConverter {

    private final YuvConverter yuvConverter = new YuvConverter();
    /**
     * GL texture id, zero until initialize runs; each convert overwrites its contents.
     */
    private int texture;

    public void initialize() {
        texture = GlUtil.generateTexture(GLES20.GL_TEXTURE_2D);
    }

    public void destroy() {
        GLES20.glDeleteTextures(1, new int[] {texture}, 0);
        yuvConverter.release();
    }

    @Nullable
    public VideoFrame convert(Bitmap bitmap, int rotation, long timestampNs) {

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

        // Rotations are applied around the center of the texture coordinate space
        android.graphics.Matrix transformMatrix = new android.graphics.Matrix();
        // Values 90 and 270 rotate the texture coordinates by that angle, 0 turns them 180
        // degrees, and 180 or any other value leaves the identity matrix.
        if (rotation == 90 || rotation == 270) {
            transformMatrix.postRotate(rotation, 0.5f, 0.5f);
        } else if (rotation == 0) {
            transformMatrix.postRotate(180, 0.5f, 0.5f);
        }
        TextureBufferImpl buffer = new TextureBufferImpl(bitmap.getWidth(), bitmap.getHeight(), VideoFrame.TextureBuffer.Type.RGB, texture, transformMatrix, null, yuvConverter, null);
        VideoFrame.I420Buffer i420Buf = yuvConverter.convert(buffer);
        // A failed conversion gives no frame, so callers must handle null.
        if (i420Buf == null) {
            return null;
        }
        return new VideoFrame(i420Buf, rotation, timestampNs);
    }
}
