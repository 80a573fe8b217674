/*
 * Holds the state that camera and screen-share video share: a video source, a one-track local
 * stream, the LocalMedia flag and transceiver, and the peer connection. Subclasses fill the source
 * and stream, then use addTransceiver, setVideoEnabled and updateTransceiverSenderTrack to send,
 * toggle and swap the track. Each of these helpers returns early when the stream or LocalMedia is
 * missing. Each reads the track at index 0, the only one the subclasses add.
 */
package com.brarotro.webrtc.sdk.impl.call.handler;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brarotro.webrtc.sdk.api.model.video.RTCVideoTrack;
import com.brarotro.webrtc.sdk.impl.model.LocalMedia;

import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public abstract class VideoMediaHandler {

    @Nullable
    protected VideoSource videoSource;
    @Nullable
    protected MediaStream localVideoStream;
    @Nullable
    protected LocalMedia localVideo;
    @NonNull
    protected final PeerConnectionFactory peerConnectionFactory;
    @NonNull
    protected PeerConnection peerConnection;
    @NonNull
    protected final Context context;

    protected VideoMediaHandler(@NonNull PeerConnectionFactory peerConnectionFactory, @NonNull PeerConnection peerConnection, @NonNull Context context) {
        this.peerConnectionFactory = peerConnectionFactory;
        this.peerConnection = peerConnection;
        this.context = context;
    }

    /**
     * Only the reference changes. Transceivers already on the old connection stay there until a
     * migrate call adds a new one.
     */
    public void updatePeerConnection(PeerConnection peerConnection) {
        this.peerConnection = peerConnection;
    }

    @Nullable
    public LocalMedia getLocalVideo() {
        return localVideo;
    }

    @Nullable
    public RTCVideoTrack getLocalVideoTrack() {
        if (localVideoStream == null) return null;
        // Returns null after a disable call has cleared the stream. Each wrap creates a new
        // RTCVideoTrack.
        return wrap(localVideoStream.videoTracks.get(0));
    }

    @Nullable
    public RtpTransceiver getVideoRtpTransceiver() {
        if (localVideo == null) return null;
        return localVideo.getTransceiver();
    }

    public boolean hasLocalVideo() {
        // False both when no video exists and when it exists but is inactive, for example during a
        // disable call.
        return localVideo != null && localVideo.isActive();
    }

    private RTCVideoTrack wrap(VideoTrack videoTrack) {
        return videoTrack != null ? new RTCVideoTrack(videoTrack) : null;
    }

    protected void addTransceiver() {
        if (localVideoStream == null || localVideo == null) return;
        VideoTrack videoTrack = localVideoStream.videoTracks.get(0);
        localVideo.setTransceiver(peerConnection.addTransceiver(videoTrack));
        // Video only sends, unlike the audio transceiver, which is set to SEND_RECV.
        localVideo.getTransceiver().setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY);
    }

    protected void updateTransceiverSenderTrack() {
        if (localVideoStream == null || localVideo == null) return;
        VideoTrack videoTrack = localVideoStream.videoTracks.get(0);
        RtpSender rtpSender = localVideo.getTransceiver().getSender();
        // Expects a transceiver to be set on localVideo. Passing false leaves the track to be
        // released with its stream.
        rtpSender.setTrack(videoTrack, false);
    }

    protected void setVideoEnabled() {
        if (localVideoStream == null || localVideo == null) return;
        VideoTrack videoTrack = localVideoStream.videoTracks.get(0);
        videoTrack.setEnabled(localVideo.isActive());
    }

}
