package com.brarotro.webrtc.sdk.api.video;

import org.webrtc.VideoTrack;

/**
 * Represents a remote Video track which can be rendered (displayed).
 */
public class RTCVideoTrack {

	private final VideoTrack proxy;

	public RTCVideoTrack(VideoTrack proxy) {
		this.proxy = proxy;
	}

	/**
	 * Attach video renderer to this video track which will listen for the incoming video frames and render them.
	 * @param videoRenderer video renderer to use for rendering video.
	 */
	public void addSink(VideoRenderer videoRenderer) {
		// VideoRenderer is a SurfaceViewRenderer, so it is passed straight to the wrapped WebRTC
		// track as a frame sink.
		proxy.addSink(videoRenderer);
	}

	/**
	 * Detach the provided video renderer from this video track.
	 * @param videoRenderer video renderer to detach from this video track.
	 */
	public void removeSink(VideoRenderer videoRenderer) {
		proxy.removeSink(videoRenderer);
	}

}
