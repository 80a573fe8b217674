// Stand-in for the WebRTC library (org.webrtc): a plain engine without media, for running the SDK on the JVM.
package org.webrtc;

import java.util.UUID;

public class RtpTransceiver {
    private final MediaStreamTrack.MediaType mediaType;
    private final RtpSender sender;
    private final RtpReceiver receiver;
    volatile String mid;
    volatile RtpTransceiverDirection direction;

    RtpTransceiver(MediaStreamTrack.MediaType mediaType, MediaStreamTrack track, RtpTransceiverDirection direction) {
        boolean audio = mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
        String remoteId = UUID.randomUUID().toString();
        this.mediaType = mediaType;
        this.direction = direction;
        this.sender = new RtpSender(audio, track);
        this.receiver = new RtpReceiver(audio ? new AudioTrack(remoteId) : new VideoTrack(remoteId, null));
    }

    public String getMid() {
        return mid;
    }

    public MediaStreamTrack.MediaType getMediaType() {
        return mediaType;
    }

    public RtpSender getSender() {
        return sender;
    }

    public RtpReceiver getReceiver() {
        return receiver;
    }

    /** Takes effect in the next offer or answer. */
    public boolean setDirection(RtpTransceiverDirection direction) {
        this.direction = direction;
        // This always succeeds here; the library's method can return false, for instance once the
        // transceiver is stopped.
        return true;
    }

    String kind() {
        return mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO ? "audio" : "video";
    }

    public enum RtpTransceiverDirection {
        SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE;

        boolean sends() {
            return this == SEND_RECV || this == SEND_ONLY;
        }

        boolean receives() {
            return this == SEND_RECV || this == RECV_ONLY;
        }

        String attribute() {
            return name().replace("_", "").toLowerCase(java.util.Locale.US);
        }

        static RtpTransceiverDirection of(boolean send, boolean receive) {
            return send ? (receive ? SEND_RECV : SEND_ONLY) : (receive ? RECV_ONLY : INACTIVE);
        }
    }
}
