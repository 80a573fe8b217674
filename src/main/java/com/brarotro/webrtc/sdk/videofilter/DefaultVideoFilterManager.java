/*
 * Runs a VideoFilter on its own handler thread, between the camera capturer and the observer that
 * receives frames. start builds that thread and, on it, an ImageReaderFrameProvider that turns
 * captured frames into bitmaps and passes them to performFilter. The filter answers through
 * notifyFrameProcessed, which converts the bitmap back into a VideoFrame on the capturer thread,
 * forwards it, and asks the provider for the next frame. stop tears down the provider and the
 * converter, quits the looper and stops the filter. Most fields are written in start's task on the
 * filter thread, so the other methods depend on start having run.
 */
package com.brarotro.webrtc.sdk.videofilter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.brarotro.webrtc.sdk.logging.Logger;
import com.brarotro.webrtc.sdk.videofilter.util.BitmapToVideoFrameConverter;
import com.brarotro.webrtc.sdk.videofilter.util.FpsCounter;

import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import org.webrtc.CapturerObserver;
import org.webrtc.VideoFrame;

@RequiresApi(api = Build.VERSION_CODES.Q)
public class DefaultVideoFilterManager implements VideoFilterManager {

    private static final Logger LOGGER = Logger.getLogger(VideoFilter.class.getName());

    /**
     * Ticked once per filtered frame in notifyFrameProcessed, so getCurrentFramerate reports the
     * filter's output rate, not the camera rate.
     */
    private final FpsCounter fpsCounter = new FpsCounter();
    @NonNull
    private final VideoFilter videoFilter;
    /**
     * Handler of the filter thread. It is null until start's task runs, and stop, getFilterHandler
     * and notifyFrameProcessed all rely on it.
     */
    private Handler handler;
    private Handler capturerHandler;
    private HandlerThread handlerThread;
    private ImageReaderFrameProvider imageReaderFrameProvider;
    private BitmapToVideoFrameConverter converter;
    /**
     * Receives the filtered frames. The provider also forwards the capturer's start and stop
     * events straight to it.
     */
    private CapturerObserver cameraCaptureObserver;
    private VideoFilter.EventListener eventListener;
    /**
     * Resolved lazily because imageReaderFrameProvider is assigned only in start()'s task on the
     * filter thread; start() returns only after that task.
     */
    private final RTCCapturerObserver capturerObserver = new CapturerObserverProxy(() -> imageReaderFrameProvider.getCaptureObserver());

    public DefaultVideoFilterManager(@NonNull VideoFilter videoFilter) {
        this.videoFilter = Objects.requireNonNull(videoFilter, "VideoFilter must not be null");
    }

    /**
     * Cleanup is posted to the filter thread so it runs after the tasks already queued there. The
     * caller then blocks until that thread ends, except when stop runs on the thread itself, where
     * a join would never return.
     */
    public void stop() {
        handler.post(() -> {
            try {
                if (imageReaderFrameProvider != null) {
                    imageReaderFrameProvider.destroy();
                }
                if (converter != null) {
                    // On the capturer thread that owns its GL objects, after the conversions
                    // queued there.
                    capturerHandler.post(converter::destroy);
                }
            } catch (Exception ex) {
                LOGGER.warn(String.format("Error while cleaning up video filter: %s", ex.getMessage()));
            } finally {
                // Quitting in finally ends the thread even when cleanup throws, so the join below
                // returns. Messages still queued behind this task are discarded.
                handler.getLooper().quit();
                videoFilter.stop();
            }
        });
        try {
            if (handlerThread != Thread.currentThread()) {
                handlerThread.join();
            }
        } catch (InterruptedException ignored) {
        }
        // Cleared even when an interrupt cut the join short.
        handlerThread = null;
    }

    public RTCCapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    @Override
    public @NonNull VideoFilter getVideoFilter() {
        return videoFilter;
    }

    @Override
    public int getCurrentFramerate() {
        return fpsCounter.fps();
    }

    @Override
    public void notifyError(VideoFilterException error) {
        // Runs on the caller's thread; start's task calls it on the filter thread when
        // initialization fails.
        eventListener.onError(error);
    }

    @Override
    public Handler getFilterHandler() {
        return handler;
    }

    @Override
    public void configureFramerate(int filterFps) {
        imageReaderFrameProvider.configureFramerate(filterFps);
    }

    /**
     * Each call starts a new handler thread and replaces the fields set in its task.
     */
    public final void start(int width,
                            int height,
                            int sourceFps,
                            Context context,
                            Handler capturerHandler,
                            RTCCapturerObserver cameraCaptureObserver,
                            VideoFilter.EventListener eventListener) {
        handlerThread = new HandlerThread("video-filter-thread");
        handlerThread.start();
        Handler newHandler = new Handler(handlerThread.getLooper());
        // The capturer starts when this returns; its first events need the frame provider set
        // below. The task counts down itself, before an error's clear can quit the looper.
        CountDownLatch providerSet = new CountDownLatch(1);
        newHandler.post(() -> {
            handler = newHandler;
            this.eventListener = eventListener;
            this.capturerHandler = capturerHandler;
            this.cameraCaptureObserver = cameraCaptureObserver;
            // configureFramerate(sourceFps) gives a skip ratio of 1, so every frame passes, e.g.
            // round(30 / 30) = 1. Rendered bitmaps come back to performFilter on this thread.
            imageReaderFrameProvider = new ImageReaderFrameProvider(cameraCaptureObserver, sourceFps, this::performFilter, handler);
            imageReaderFrameProvider.configureFramerate(sourceFps);
            try {
                imageReaderFrameProvider.initialize(width, height);
                videoFilter.start(width, height, sourceFps, context, this);
            } catch (VideoFilterException videoFilterException) {
                // On failure the provider is released and the listener is told, but the converter
                // is never created.
                imageReaderFrameProvider.destroy();
                providerSet.countDown();
                notifyError(videoFilterException);
                return;
            }
            // Created on the capturer thread, which then owns its GL objects; stop destroys it
            // there too.
            capturerHandler.post(() -> {
                converter = new BitmapToVideoFrameConverter();
                converter.initialize();
            });
            providerSet.countDown();
        });
        try {
            providerSet.await();
        } catch (InterruptedException ignored) {
        }
    }

    @Override
    public void notifyFrameProcessed(Bitmap frame, int rotation, long timestampNs) {
        fpsCounter.tick();
        // Two hops: first through the filter thread, ordering the work after its queued tasks,
        // then onto the capturer thread where the converter lives.
        handler.post(() -> capturerHandler.post(() -> {
            VideoFrame videoFrame = converter.convert(frame, rotation, timestampNs);
            if (videoFrame != null) {
                cameraCaptureObserver.onFrameCaptured(videoFrame);
                // Released right after delivery, dropping this code's reference to the converted
                // frame.
                videoFrame.release();
            } else {
                LOGGER.warn("Bitmap to video frame conversion failed");
            }
            // Requested whether or not conversion succeeded, so one failed frame does not stall
            // the loop.
            imageReaderFrameProvider.requestNext();
        }));
    }

    /**
     * After a successful hand-off, the provider requests no more frames until the filter reports
     * back through notifyFrameProcessed. This keeps one frame in flight at a time.
     */
    private void performFilter(Bitmap frame, int rotation, long timestampNs) {
        videoFilter.applyFilter(frame, rotation, timestampNs);
    }
}
