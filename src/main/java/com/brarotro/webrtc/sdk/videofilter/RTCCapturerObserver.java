package com.brarotro.webrtc.sdk.videofilter;

import org.webrtc.CapturerObserver;

/**
 * SDK-side capturer observer, accepted wherever WebRTC expects a {@link CapturerObserver}.
 */
public interface RTCCapturerObserver extends CapturerObserver {
}
