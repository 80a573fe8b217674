// Stand-in for the WebRTC library (org.webrtc): a plain engine without media, for running the SDK on the JVM.
package org.webrtc;

public class DtmfSender {
    private final RtpSender sender;

    DtmfSender(RtpSender sender) {
        this.sender = sender;
    }

    public boolean canInsertDtmf() {
        return sender.track() instanceof AudioTrack;
    }
}
