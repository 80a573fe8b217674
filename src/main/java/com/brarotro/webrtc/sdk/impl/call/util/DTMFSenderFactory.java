/*
 * Looks up the DTMF sender of a peer connection's audio sender. It throws ActionFailedException,
 * with an error code for the step that failed, when there is no connection, no audio sender or no
 * usable DTMF sender. Both public methods run the same lookup through the private audio-sender
 * search and differ only in the codes they report.
 */
package com.brarotro.webrtc.sdk.impl.call.util;

import com.brarotro.webrtc.sdk.api.ErrorCode;
import com.brarotro.webrtc.sdk.api.exception.ActionFailedException;

import java.util.List;
import java.util.Objects;

import org.webrtc.DtmfSender;
import org.webrtc.PeerConnection;
import org.webrtc.RtpSender;

public class DTMFSenderFactory {

    private DTMFSenderFactory() {
        throw new IllegalStateException("Factory class cannot be instantiated");
    }

    public static DtmfSender createDTMFSender(PeerConnection peerConnection) throws ActionFailedException {

        if (peerConnection == null) {
            throw new ActionFailedException(ErrorCode.NO_PEER_CONNECTION);
        }

        List<RtpSender> senders = peerConnection.getSenders();
        RtpSender sender = getAudioSender(senders);

        if (sender == null) {
            throw new ActionFailedException(ErrorCode.INVALID_DTMF_CONFIG_NO_AUDIO_TRACK);
        }

        DtmfSender dtmf = sender.dtmf();

        // A sender may exist yet refuse tones, so canInsertDtmf is checked before the sender is
        // returned.
        if (dtmf == null || !dtmf.canInsertDtmf()) {
            throw new ActionFailedException(ErrorCode.DTMF_UNAVAILABLE);
        }

        return dtmf;
    }


    /**
     * Same steps as createDTMFSender, but a null connection or a missing audio sender is reported
     * as MEDIA_ERROR and an unusable DTMF sender as SERVICE_UNAVAILABLE.
     */
    public static DtmfSender createApplicationDTMFSender(PeerConnection peerConnection) throws ActionFailedException {

        if (peerConnection == null) {
            throw new ActionFailedException(ErrorCode.MEDIA_ERROR);
        }

        List<RtpSender> senders = peerConnection.getSenders();
        RtpSender sender = getAudioSender(senders);

        if (sender == null) {
            throw new ActionFailedException(ErrorCode.MEDIA_ERROR);
        }

        DtmfSender dtmf = sender.dtmf();

        if (dtmf == null || !dtmf.canInsertDtmf()) {
            throw new ActionFailedException(ErrorCode.SERVICE_UNAVAILABLE);
        }

        return dtmf;
    }


    /**
     * Returns the first sender, in getSenders order, whose track is present and of kind audio, or
     * null when there is none, including for an empty list.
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
