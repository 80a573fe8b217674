// Stand-in for the WebRTC library (org.webrtc): a plain engine without media, for running the SDK on the JVM.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;

public class RtpSender {
    private final boolean audio;
    private volatile MediaStreamTrack track;
    private volatile RtpParameters parameters = new RtpParameters(new ArrayList<>(Collections.singletonList(new RtpParameters.Encoding())));

    RtpSender(boolean audio, MediaStreamTrack track) {
        this.audio = audio;
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }

    public boolean setTrack(MediaStreamTrack track, boolean takeOwnership) {
        this.track = track;
        return true;
    }

    /** A copy, as the engine's: a change to it takes effect only through setParameters. */
    public RtpParameters getParameters() {
        return parameters.copy();
    }

    public boolean setParameters(RtpParameters parameters) {
        this.parameters = parameters.copy();
        return true;
    }

    /** Present for audio senders; tones go nowhere, as the engine carries no media. */
    public DtmfSender dtmf() {
        return audio ? new DtmfSender(this) : null;
    }
}
