/*
 * Turns camera VideoFrames into ARGB bitmaps for a filter. The wrapped capturer observer drops
 * frames by a skip ratio and keeps at most one frame pending, drawing it through a
 * SurfaceEglRenderer into an ImageReader surface. processNext runs on the given handler: it takes
 * the newest image, pairs it with the pending frame for rotation and timestamp, copies it to a
 * bitmap and passes it to the listener. When no image or frame is ready, it waits for the next
 * image-available event and tries again.
 */
package com.brarotro.webrtc.sdk.videofilter;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.HardwareBuffer;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.RequiresApi;
import androidx.annotation.UiThread;

import com.brarotro.webrtc.sdk.impl.util.RTCFactory;
import com.brarotro.webrtc.sdk.logging.Logger;

import java.util.concurrent.atomic.AtomicReference;

import org.webrtc.CapturerObserver;
import org.webrtc.EglBase;
import org.webrtc.GlRectDrawer;
import org.webrtc.SurfaceEglRenderer;
import org.webrtc.VideoFrame;

@RequiresApi(api = Build.VERSION_CODES.Q)
public class ImageReaderFrameProvider implements FrameProvider {

    private static final Logger LOGGER = Logger.getLogger(ImageReaderFrameProvider.class.getName());

    private final SurfaceEglRenderer surfaceEglRenderer;
    private final CapturerObserver captureObserver;
    /**
     * At most one frame at a time. onFrameCaptured sets it and processNext clears it when pairing
     * it with an image, so frames captured in between are dropped.
     */
    private final AtomicReference<VideoFrame> pendingVideoFrame = new AtomicReference<>();
    private final Listener listener;
    private final Handler handler;
    private final int sourceFramerate;
    /**
     * 0 until configureFramerate runs; frameCounter is then at least 1 and never below it, so
     * every frame passes.
     */
    private int frameskip = 0;

    private ImageReader imageReader;

    @UiThread
    public ImageReaderFrameProvider(CapturerObserver cameraCaptureObserver,
                                    int sourceFramerate,
                                    Listener listener,
                                    Handler handler) {
        this.sourceFramerate = sourceFramerate;
        this.listener = listener;
        this.handler = handler;
        this.surfaceEglRenderer = new SurfaceEglRenderer("video-filter-surface");
        captureObserver = new CapturerObserver() {
            private final CapturerObserver proxy = cameraCaptureObserver;
            private boolean stopped = false;
            private int frameCounter = 0;

            @Override
            public void onCapturerStarted(boolean success) {
                proxy.onCapturerStarted(success);
            }

            @Override
            public void onCapturerStopped() {
                // The flag is never cleared, so once stopped this observer ignores frames for
                // good.
                stopped = true;
                proxy.onCapturerStopped();
            }

            @Override
            public void onFrameCaptured(VideoFrame videoFrame) {
                if (stopped) {
                    return;
                }
                frameCounter += 1;
                // Pass every frameskip-th frame and drop the others
                if (frameCounter < frameskip) {
                    return;
                }
                frameCounter = 0;
                // Rendered only when no frame is pending; otherwise the frame is dropped while the
                // previous one is still in progress.
                if (pendingVideoFrame.compareAndSet(null, videoFrame)) {
                    surfaceEglRenderer.onFrame(videoFrame);
                }
            }
        };
    }

    private void deferProcessing() {
        // Arms a one-shot listener. The first new image clears it and schedules processNext, so a
        // retry waits for fresh output instead of spinning.
        imageReader.setOnImageAvailableListener(reader -> {
            imageReader.setOnImageAvailableListener(null, handler);
            requestNext();
        }, handler);
    }

    @Override
    public void configureFramerate(int filterFps) {
        if (filterFps > 0) {
            // The nearest whole ratio: with source 30 and filter 7, every 4th frame passes, 7.5 a
            // second; a filter at or above the source rate gets every frame.
            this.frameskip = Math.round((float) sourceFramerate / filterFps);
        } else {
            // A non-positive filterFps takes the source rate: every frame passes.
            this.frameskip = 1;
        }
    }

    @SuppressLint("WrongConstant")
    @UiThread
    @Override
    public void initialize(int width, int height) {
        // Asynchronous main-thread handler, so its messages are not held back by sync barriers.
        Handler mainHandler = Handler.createAsync(Looper.getMainLooper());
        // Usage flags: buffers sampled by the GPU
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
        // Processing starts only once the first image reaches the reader.
        deferProcessing();
        mainHandler.post(() -> {
            // The renderer uses the shared EGL context from RTCFactory and draws into the reader's
            // surface, so each rendered frame becomes an Image.
            surfaceEglRenderer.init(RTCFactory.getEglBaseContext(), null, EglBase.CONFIG_PIXEL_RGBA_BUFFER, new GlRectDrawer());
            surfaceEglRenderer.createEglSurface(imageReader.getSurface());
            // A frame taken before the surface existed was dropped by the renderer; free its slot.
            pendingVideoFrame.set(null);
        });
    }

    public CapturerObserver getCaptureObserver() {
        return captureObserver;
    }

    @Override
    public void requestNext() {
        // Always posted, so processNext runs on the provider's handler even when requestNext is
        // called from the capturer thread.
        handler.post(this::processNext);
    }

    @Override
    public void destroy() {
        surfaceEglRenderer.release();
        imageReader.close();
    }

    @UiThread
    private void processNext() {
        try {
            // acquireLatestImage returns the newest image, or null, and discards older ones.
            // Closing it returns its slot to the reader, which holds at most 2 images.
            try (Image img = imageReader.acquireLatestImage()) {
                if (img == null) {
                    deferProcessing();
                    return;
                }
                // Taking the pending frame frees the slot, so the next captured frame can be
                // rendered.
                VideoFrame videoFrame = pendingVideoFrame.getAndSet(null);
                if (videoFrame == null) {
                    deferProcessing();
                    return;
                }
                try (HardwareBuffer buffer = img.getHardwareBuffer()) {
                    if (buffer != null) {
                        // wrapHardwareBuffer does not copy. The ARGB_8888 copy keeps the pixels
                        // readable after the buffer and image close at the end of these blocks.
                        Bitmap bitmap = Bitmap.wrapHardwareBuffer(buffer, null);
                        Bitmap argbBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                        // Success does not re-arm the image listener; the next frame comes only
                        // when the listener's side calls requestNext.
                        listener.onFrameProvided(argbBitmap, videoFrame.getRotation(), videoFrame.getTimestampNs());
                    } else {
                        LOGGER.error("Failed to acquire hardware buffer!");
                        deferProcessing();
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.warn(String.format("Failed to process frame: %s (%s)", ex.getMessage(), ex.getClass().getSimpleName()));
            deferProcessing();
        }
    }

    /**
     * Called on the provider's handler thread with a new bitmap for each frame.
     */
    public interface Listener {
        void onFrameProvided(Bitmap frame, int rotation, long timestampNs);
    }
}
