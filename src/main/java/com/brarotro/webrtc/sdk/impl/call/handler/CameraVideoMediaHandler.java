/*
 * Sets up camera video on top of the shared VideoMediaHandler state: a non-screencast source, a
 * capturer for the requested camera, and a track in a fresh local stream. enableCameraVideo builds
 * these and sends the track on a new send-only transceiver, but frames only flow after
 * startCameraCapture initializes the capturer on a new SurfaceTextureHelper. stopCameraCapture
 * undoes that capture setup. disableCameraVideo detaches and releases the stream and transceiver
 * but leaves the capturer and source to stopCameraCapture. updateCameraVideo swaps in a new camera
 * track on the existing sender.
 */
package com.brarotro.webrtc.sdk.impl.call.handler;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brarotro.webrtc.sdk.api.options.VideoOptions;
import com.brarotro.webrtc.sdk.impl.model.LocalMedia;
import com.brarotro.webrtc.sdk.impl.model.RTCCallProperties;
import com.brarotro.webrtc.sdk.impl.util.RTCFactory;
import com.brarotro.webrtc.sdk.impl.util.VideoOptionsUtil;
import com.brarotro.webrtc.sdk.videofilter.CapturerObserverProxy;
import com.brarotro.webrtc.sdk.videofilter.DefaultVideoFilterManager;
import com.brarotro.webrtc.sdk.videofilter.VideoFilter;

import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CapturerObserver;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoTrack;

public class CameraVideoMediaHandler extends VideoMediaHandler {

    private static final String VIDEO_CAPTURE_THREAD = "VideoCaptureThread";
    @Nullable
    private VideoCapturer localCameraCapturer;
    @Nullable
    private SurfaceTextureHelper surfaceTextureHelper;

    public CameraVideoMediaHandler(@NonNull PeerConnectionFactory peerConnectionFactory, @NonNull PeerConnection peerConnection, @NonNull Context applicationContext) {
        super(peerConnectionFactory, peerConnection, applicationContext);
    }

    public void enableCameraVideo(@NonNull VideoOptions.CameraOrientation cameraOrientation) {
        // The media starts active, so setVideoEnabled below turns the track on.
        localVideo = new LocalMedia(true);
        createCameraStream(cameraOrientation);
        setVideoEnabled();
        // Must come after createCameraStream, because addTransceiver does nothing while
        // localVideoStream is null.
        addTransceiver();
    }

    public void updateCameraVideo(@NonNull VideoOptions.CameraOrientation cameraOrientation) {
        // Makes a new source, capturer and stream, then points the existing sender at the new
        // track. If no transceiver was set up by enableCameraVideo, the sender step does nothing
        // only when localVideo is null.
        createCameraStream(cameraOrientation);
        updateTransceiverSenderTrack();
    }

    public void migrateCameraVideo() {
        // Adds a new transceiver for the current track on whatever connection peerConnection now
        // refers to; updatePeerConnection can replace that connection.
        addTransceiver();
    }

    public void disableCameraVideo() {
        if (localVideo == null) return;
        // Cleared first so that setVideoEnabled below disables the track before it is detached.
        localVideo.setActive(false);

        RtpTransceiver localRtpTransceiver = localVideo.getTransceiver();
        if (localRtpTransceiver != null) {
            RtpSender localRtpSender = localRtpTransceiver.getSender();
            peerConnection.removeTrack(localRtpSender);
            setVideoEnabled();
            // Detaches the track from the sender so it no longer references the stream disposed
            // below.
            localRtpSender.setTrack(null, true);

            localRtpTransceiver.setDirection(RtpTransceiver.RtpTransceiverDirection.INACTIVE);
        }

        // clean up
        if (localVideoStream != null) localVideoStream.dispose();
        // After this, hasLocalVideo is false and getLocalVideoTrack returns null.
        localVideo.setTransceiver(null);
        localVideo = null;
        localVideoStream = null;
    }

    /**
     * No-op until createCameraStream has run, or after stopCameraCapture. Capture is fixed at
     * 640x480 at the limited frame rate. The filter is used only on API 29 and above; below that
     * it is ignored and frames go straight to the source. Synchronized with stopCameraCapture, so
     * a filter whose start fails is cleared, and the camera restarted without it, only after this
     * start has finished.
     */
    public synchronized void startCameraCapture(int videoFrameRate, @Nullable DefaultVideoFilterManager videoFilter, VideoFilter.EventListener listener) {
        if (localCameraCapturer == null || videoSource == null) return;

        // Each start creates a new helper and capture thread, disposed when capture stops.
        surfaceTextureHelper = SurfaceTextureHelper.create(VIDEO_CAPTURE_THREAD, RTCFactory.getEglBaseContext());

        // The same limited rate goes to both the filter and the capturer, so both work at one
        // frame rate.
        int videoFrameRateLimited = VideoOptionsUtil.limitFrameRate(videoFrameRate);
        CapturerObserver capturerObserver;
        if (videoFilter != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The filter receives frames on the capture thread's handler and passes its output to
            // the source's observer through the wrapper. The capturer then feeds the filter's
            // observer instead of the source.
            videoFilter.start(RTCCallProperties.DEFAULT_CAMERA_VIDEO_WIDTH, RTCCallProperties.DEFAULT_CAMERA_VIDEO_HEIGHT, videoFrameRateLimited, context, surfaceTextureHelper.getHandler(), CapturerObserverProxy.wrap(videoSource.getCapturerObserver()), listener);
            capturerObserver = videoFilter.getCapturerObserver();
        } else {
            capturerObserver = videoSource.getCapturerObserver();
        }
        // initialize must come before startCapture, so the capturer knows its helper, context and
        // observer.
        localCameraCapturer.initialize(surfaceTextureHelper, context, capturerObserver);
        localCameraCapturer.startCapture(RTCCallProperties.DEFAULT_CAMERA_VIDEO_WIDTH, RTCCallProperties.DEFAULT_CAMERA_VIDEO_HEIGHT, videoFrameRateLimited);
    }

    /**
     * Capture stops before the capturer is disposed, then the helper it captured on, and the
     * source is disposed after the capturer that feeds it. Starting again needs a new
     * createCameraStream.
     */
    public synchronized void stopCameraCapture() throws InterruptedException {
        // Capturer
        if (localCameraCapturer != null) {
            localCameraCapturer.stopCapture();
            localCameraCapturer.dispose();
            localCameraCapturer = null;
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

    /**
     * Overwrites videoSource and localCameraCapturer, so a later startCameraCapture uses the newly
     * chosen camera.
     */
    private void createCameraStream(@NonNull VideoOptions.CameraOrientation cameraOrientation) {
        // Create camera source
        videoSource = peerConnectionFactory.createVideoSource(/*isScreencast*/false);
        // Create camera capturer
        localCameraCapturer = createCameraCapturer(cameraOrientation);
        // Create camera track
        VideoTrack localCameraTrack = peerConnectionFactory.createVideoTrack("INFOBIPv0", videoSource);
        // Re-create media stream with camera track
        if (localVideoStream != null) {
            localVideoStream.dispose();
            localVideoStream = null;
        }
        localVideoStream = peerConnectionFactory.createLocalMediaStream("BRAROTRO");
        localVideoStream.addTrack(localCameraTrack);
    }

    private VideoCapturer createCameraCapturer(@NonNull VideoOptions.CameraOrientation cameraOrientation) {
        VideoCapturer videoCapturer = createVideoCapturer(cameraOrientation);
        // If the requested facing has no camera, the default orientation is tried, then its
        // opposite. If the device has no camera at all, the capturer stays null, and
        // startCameraCapture does nothing.
        return videoCapturer != null ? videoCapturer : createDefaultVideoCapturer();
    }

    private VideoCapturer createVideoCapturer(@NonNull VideoOptions.CameraOrientation cameraOrientation) {
        boolean wantFrontFacingCamera = VideoOptions.CameraOrientation.FRONT.equals(cameraOrientation);
        return createVideoCapturer(wantFrontFacingCamera);
    }

    private VideoCapturer createDefaultVideoCapturer() {
        boolean wantFrontFacingCamera = VideoOptions.CameraOrientation.FRONT.equals(RTCCallProperties.DEFAULT_VIDEO_CAMERA_ORIENTATION);
        VideoCapturer videoCapturer = createVideoCapturer(wantFrontFacingCamera);
        return videoCapturer != null ? videoCapturer : createVideoCapturer(wantFrontFacingCamera == false);
    }

    private VideoCapturer createVideoCapturer(boolean wantFrontFacingCamera) {
        // The true argument makes the enumerator capture to textures, which matches the
        // SurfaceTextureHelper used in startCameraCapture.
        CameraEnumerator cameraEnumerator = new Camera1Enumerator(true);
        for (String deviceName : cameraEnumerator.getDeviceNames()) {
            // Takes the first device whose facing matches and returns null when none does, which
            // lets the callers fall back.
            if (cameraEnumerator.isFrontFacing(deviceName) == wantFrontFacingCamera) {
                return cameraEnumerator.createCapturer(deviceName, /*eventHandler*/null);
            }
        }
        return null;
    }

}
