/*
 * Shares the device screen as video over the same base state the camera uses. It makes a
 * screencast source, a capturer built from the screen-capture intent data, and a track in a fresh
 * local stream. enableScreenShare builds these and adds a send-only transceiver.
 * startScreenCapture then starts capture at a size derived from the real display size.
 * updateScreenCapture rebuilds the track and changes the capture format when that size changes,
 * for example after rotation. disableScreenShare and stopScreenShareCapture tear down the sending
 * side and the capture side separately.
 */
package com.brarotro.webrtc.sdk.impl.call.handler;

import android.content.Context;
import android.graphics.Point;
import android.media.projection.MediaProjection;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brarotro.webrtc.sdk.api.model.video.ScreenCapturer;
import com.brarotro.webrtc.sdk.impl.model.LocalMedia;
import com.brarotro.webrtc.sdk.impl.util.RTCFactory;
import com.brarotro.webrtc.sdk.impl.util.VideoOptionsUtil;

import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoTrack;

public class ScreenShareVideoMediaHandler extends VideoMediaHandler {

    private static final String SCREENSHARE_CAPTURE_THREAD = "ScreenShareCaptureThread";
    @Nullable
    private ScreenCapturerAndroid localScreenShareCapturer;
    @Nullable
    private SurfaceTextureHelper surfaceTextureHelper;

    public ScreenShareVideoMediaHandler(@NonNull PeerConnectionFactory peerConnectionFactory, @NonNull PeerConnection peerConnection, @NonNull Context applicationContext) {
        super(peerConnectionFactory, peerConnection, applicationContext);
    }

    public void enableScreenShare(@NonNull final ScreenCapturer screenCapturer, @NonNull final MediaProjection.Callback mediaProjectionCallback) {
        // Active from the start, so setVideoEnabled enables the track before addTransceiver sends
        // it.
        localVideo = new LocalMedia(true);
        createScreenShareStream(screenCapturer, mediaProjectionCallback);
        setVideoEnabled();
        addTransceiver();
    }

    public void migrateScreenShare() {
        // Adds a new transceiver for the existing track on the connection that peerConnection
        // currently refers to.
        addTransceiver();
    }

    public void disableScreenShare() {
        if (localVideo == null) return;
        // Cleared first so that setVideoEnabled below disables the track before it is detached.
        localVideo.setActive(false);

        RtpTransceiver localRtpTransceiver = localVideo.getTransceiver();
        if (localRtpTransceiver != null) {
            RtpSender localRtpSender = localRtpTransceiver.getSender();
            peerConnection.removeTrack(localRtpSender);
            setVideoEnabled();
            localRtpSender.setTrack(null, true);

            localRtpTransceiver.setDirection(RtpTransceiver.RtpTransceiverDirection.INACTIVE);
        }

        // clean up
        if (localVideoStream != null) localVideoStream.dispose();
        // The capturer and source are left to stopScreenShareCapture; only the sending side is
        // cleared here.
        localVideo.setTransceiver(null);
        localVideo = null;
        localVideoStream = null;
    }

    public void startScreenCapture(int videoFrameRate) {
        // Does nothing until enableScreenShare has made the capturer and source, or after
        // stopScreenShareCapture.
        if (localScreenShareCapturer == null || videoSource == null) return;

        surfaceTextureHelper = SurfaceTextureHelper.create(SCREENSHARE_CAPTURE_THREAD, RTCFactory.getEglBaseContext());
        // Frames go straight to the source's observer; no filter is applied to screen share.
        localScreenShareCapturer.initialize(surfaceTextureHelper, context, videoSource.getCapturerObserver());

        Point screenSharingSize = getScreenCaptureSize();
        int videoFrameRateLimited = VideoOptionsUtil.limitFrameRate(videoFrameRate);
        localScreenShareCapturer.startCapture(screenSharingSize.x, screenSharingSize.y, videoFrameRateLimited);
    }

    /**
     * The capturer is stopped and disposed, then the helper it captured on, before the source it
     * feeds. A restart needs enableScreenShare again.
     */
    public void stopScreenShareCapture() {
        // Capturer
        if (localScreenShareCapturer != null) {
            localScreenShareCapturer.stopCapture();
            localScreenShareCapturer.dispose();
            localScreenShareCapturer = null;
        }

        // Capture thread
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
            surfaceTextureHelper = null;
        }

        // Source
        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
        }
    }

    public void updateScreenCapture(int videoFrameRate) {
        // Reads the current real display size, so calling this after rotation picks up the swapped
        // dimensions.
        Point point = getDisplaySize();
        updateScreenCapture(point.x, point.y, videoFrameRate);
    }

    public void updateScreenCapture(int width, int height, int videoFrameRate) {
        if (localScreenShareCapturer == null || videoSource == null) return;

        final Point size = getScreenCaptureSize(width, height);

        // Returns only when both sides match. For example, 1420x800 after rotation becomes
        // 800x1420, so the track is rebuilt.
        if (localScreenShareCapturer.getHeight() == size.y) {
            if (localScreenShareCapturer.getWidth() == size.x)
                return;
        }

        // Makes a new track from the same source and recreates the stream around it; the source
        // and capturer are kept.
        createScreenShareStream();

        int videoFrameRateLimited = VideoOptionsUtil.limitFrameRate(videoFrameRate);
        localScreenShareCapturer.changeCaptureFormat(size.x, size.y, videoFrameRateLimited);
        // Points the existing sender at the new track, so the new size is sent without a new
        // transceiver.
        updateTransceiverSenderTrack();
    }

    private void createScreenShareStream(@NonNull final ScreenCapturer screenCapturer, @NonNull final MediaProjection.Callback mediaProjectionCallback) {
        // Create screen share source
        videoSource = peerConnectionFactory.createVideoSource(/*isScreencast*/true);
        // Create screen share capturer
        localScreenShareCapturer = createScreenShareCapturer(screenCapturer, mediaProjectionCallback);
        // Create screen share track + stream
        createScreenShareStream();
    }

    private void createScreenShareStream() {
        // Create screen share track
        VideoTrack localScreenShareTrack = peerConnectionFactory.createVideoTrack("INFOBIPv1", videoSource);
        // Re-create media stream with screen share track
        if (localVideoStream != null) {
            localVideoStream.dispose();
            localVideoStream = null;
        }
        localVideoStream = peerConnectionFactory.createLocalMediaStream("BRAROTRO");
        localVideoStream.addTrack(localScreenShareTrack);
    }

    private ScreenCapturerAndroid createScreenShareCapturer(@NonNull final ScreenCapturer screenCapturer, @NonNull final MediaProjection.Callback mediaProjectionCallback) {
        // The intent data comes from the caller's ScreenCapturer. The callback is passed to the
        // capturer so that the MediaProjection callback reaches the caller.
        return new ScreenCapturerAndroid(screenCapturer.getScreenCaptureIntentData(), mediaProjectionCallback);
    }

    private Point getScreenCaptureSize() {
        Point point = getDisplaySize();
        return getScreenCaptureSize(point.x, point.y);
    }

    private Point getDisplaySize() {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point realSize = new Point();
        // getRealSize gives the full display size, not an area reduced by the system bars.
        display.getRealSize(realSize);
        return realSize;
    }

    // Scales the screen down to at most MAX on the longer side, keeping both sides at least MIN and multiples of 4
    private Point getScreenCaptureSize(int screenWidth, int screenHeight) {
        final int MAX = 1200;
        final int MIN = 800;
        int width = screenWidth;
        int height = screenHeight;
        if (width < MIN || height < MIN) {
            // Screens below MIN on either side are returned unchanged, for example 720x1280, and
            // are not rounded to multiples of 4.
            return new Point(width, height);
        }
        // For example, 1920x1080 gives a scale of 1.6 and 1200x675. The max with 1 means screens
        // already within MAX are never scaled up.
        float scaleFactor = Math.max(1, (float) Math.max(width, height) / MAX);
        width = Math.round(width / scaleFactor);
        height = Math.round(height / scaleFactor);
        if (width < MIN || height < MIN) {
            // Keeping MIN takes priority over MAX. For 1920x1080, minScale is 800/1080, about
            // 0.7407, giving 1422x800, which is rounded to 1420x800. For a portrait 1080x2340, the
            // result is 800x1733, rounded to 800x1732.
            float minScale = Math.max((float) MIN / screenWidth, (float) MIN / screenHeight);
            width = Math.round(screenWidth * minScale);
            height = Math.round(screenHeight * minScale);
        }
        width = (width / 4) * 4;
        height = (height / 4) * 4;
        return new Point(width, height);
    }

}
