/*
 * Finds a DTMF tone sender for a peer connection by scanning its RTP senders for the first one
 * with an audio track and asking it for its DTMF interface. Each failure becomes an
 * ActionFailedException: a null connection or no audio sender gives MEDIA_ERROR, while a missing
 * or unusable DTMF sender gives SERVICE_UNAVAILABLE.
 */
package com.brarotro.webrtc.sdk.impl.util;

import com.brarotro.webrtc.sdk.api.exception.ActionFailedException;
import com.brarotro.webrtc.sdk.api.model.ErrorCode;

import java.util.List;
import java.util.Objects;

import org.webrtc.DtmfSender;
import org.webrtc.PeerConnection;
import org.webrtc.RtpSender;

public class DTMFSenderFactory {

    /**
     * Throwing here means even reflective construction fails, so the class is only used through
     * its static method.
     */
    private DTMFSenderFactory() {
        throw new IllegalStateException("Factory class cannot be instantiated");
    }

    public static DtmfSender createDTMFSender(PeerConnection peerConnection) throws ActionFailedException {
        if (peerConnection == null) {
            throw new ActionFailedException(ErrorCode.MEDIA_ERROR);
        }
        RtpSender audioSender = getAudioSender(peerConnection.getSenders());
        if (audioSender == null) {
            throw new ActionFailedException(ErrorCode.MEDIA_ERROR);
        }
        DtmfSender dtmfSender = audioSender.dtmf();
        // A DTMF sender that exists but reports it cannot insert tones is rejected just like an
        // absent one.
        if (dtmfSender == null || !dtmfSender.canInsertDtmf()) {
            throw new ActionFailedException(ErrorCode.SERVICE_UNAVAILABLE);
        }
        return dtmfSender;

    }

    /**
     * Returns the first audio sender in list order, or null when the list is empty or holds no
     * audio track.
     */
    private static RtpSender getAudioSender(List<RtpSender> rtpSenders) {
        for (RtpSender sender : rtpSenders) {
            if (sender.track() != null && "audio".equals(Objects.requireNonNull(sender.track()).kind())) {
                return sender;
            }
        }
        return null;
    }


}
