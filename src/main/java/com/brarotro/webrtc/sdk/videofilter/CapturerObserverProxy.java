/*
 * Forwards capturer events to an observer fetched from a supplier on every call, so the target can
 * be created after this proxy exists; wrap binds a fixed delegate instead.
 */
package com.brarotro.webrtc.sdk.videofilter;

import com.brarotro.webrtc.sdk.impl.util.Supplier;

import org.webrtc.CapturerObserver;
import org.webrtc.VideoFrame;

public class CapturerObserverProxy implements RTCCapturerObserver {
    /**
     * Read on each event, never cached; a supplier that yields null makes every forwarding method
     * throw a NullPointerException.
     */
    private final Supplier<CapturerObserver> proxy;

    public CapturerObserverProxy(Supplier<CapturerObserver> proxy) {
        this.proxy = proxy;
    }

    public static CapturerObserverProxy wrap(CapturerObserver delegate) {
        return new CapturerObserverProxy(() -> delegate);
    }

    @Override
    public void onCapturerStarted(boolean success) {
        proxy.get().onCapturerStarted(success);
    }

    @Override
    public void onCapturerStopped() {
        proxy.get().onCapturerStopped();
    }

    @Override
    public void onFrameCaptured(VideoFrame videoFrame) {
        proxy.get().onFrameCaptured(videoFrame);
    }
}
