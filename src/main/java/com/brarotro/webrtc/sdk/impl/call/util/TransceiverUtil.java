/*
 * Picks the transceiver direction that drops or restores the receive half while leaving the send
 * half as it is.
 */
package com.brarotro.webrtc.sdk.impl.call.util;

import org.webrtc.RtpTransceiver;

public class TransceiverUtil {

    private TransceiverUtil() {
        throw new IllegalStateException("Cannot instantiate TransceiverUtil class");
    }

    public static RtpTransceiver.RtpTransceiverDirection getNextTransceiverDirection(RtpTransceiver.RtpTransceiverDirection currentTransceiverDirection,
                                                                                     boolean removeRemoteVideo) {
        // Dropping maps SEND_RECV to SEND_ONLY and RECV_ONLY to INACTIVE; restoring maps SEND_ONLY
        // to SEND_RECV and INACTIVE to RECV_ONLY.
        if (removeRemoteVideo) {
            if (currentTransceiverDirection.equals(RtpTransceiver.RtpTransceiverDirection.SEND_RECV)) {
                return RtpTransceiver.RtpTransceiverDirection.SEND_ONLY;
            } else if (currentTransceiverDirection.equals(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY)) {
                return RtpTransceiver.RtpTransceiverDirection.INACTIVE;
            }
        } else {
            if (currentTransceiverDirection.equals(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY)) {
                return RtpTransceiver.RtpTransceiverDirection.SEND_RECV;
            } else if (currentTransceiverDirection.equals(RtpTransceiver.RtpTransceiverDirection.INACTIVE)) {
                return RtpTransceiver.RtpTransceiverDirection.RECV_ONLY;
            }
        }

        // Any other direction, such as SEND_ONLY when dropping, comes back unchanged; a null
        // current direction throws NullPointerException at the first equals.
        return currentTransceiverDirection;
    }
}
