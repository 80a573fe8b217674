/*
 * Publishes local video to a conference once an SDP has been created. onCreateSuccess rewrites the
 * SDP with SdpUtil.mungeForSimulcast, installs the rewritten description locally, and sends a
 * publish request through the gateway with that same SDP, the conference id, the type string and
 * one mid-to-video-type label per transceiver that exists. Setting the local description is not
 * awaited: its observer ignores the outcome and the request is sent straight after the call.
 */
package com.brarotro.webrtc.sdk.impl.call.observer;

import androidx.annotation.Nullable;

import com.brarotro.webrtc.sdk.impl.call.CallIdentifier;
import com.brarotro.webrtc.sdk.impl.call.MidLabel;
import com.brarotro.webrtc.sdk.impl.call.VideoType;
import com.brarotro.webrtc.sdk.impl.gateway.Gateway;
import com.brarotro.webrtc.sdk.impl.gateway.socket.RequestFactory;
import com.brarotro.webrtc.sdk.impl.util.SdpUtil;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.PeerConnection;
import org.webrtc.RtpTransceiver;
import org.webrtc.SessionDescription;

public class PublishVideoConferenceSdpObserver extends DefaultSdpObserver {

    private final CallIdentifier callIdentifier;
    private final String conferenceId;
    /**
     * May be null when no camera is published; it is then left out of the labels.
     */
    @Nullable
    private final RtpTransceiver cameraTransceiver;
    /**
     * May be null when no screen share is published; it is then left out of the labels.
     */
    @Nullable
    private final RtpTransceiver screenShareTransceiver;
    private final PeerConnection peerConnection;
    private final Gateway gateway;
    /**
     * Passed through unchanged to the publish request; it is not read from the created
     * description.
     */
    private final String type;

    public PublishVideoConferenceSdpObserver(CallIdentifier callIdentifier, String conferenceId, @Nullable RtpTransceiver cameraTransceiver, @Nullable RtpTransceiver screenShareTransceiver, PeerConnection peerConnection, Gateway gateway, String type) {
        this.callIdentifier = callIdentifier;
        this.conferenceId = conferenceId;
        this.cameraTransceiver = cameraTransceiver;
        this.screenShareTransceiver = screenShareTransceiver;
        this.peerConnection = peerConnection;
        this.gateway = gateway;
        this.type = type;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        final String modifiedSdp = SdpUtil.mungeForSimulcast(sessionDescription.description);
        // A new SessionDescription with the original type and the munged text is built so the
        // local description and the sent request carry identical SDP.
        sessionDescription = new SessionDescription(sessionDescription.type, modifiedSdp);
        // A plain DefaultSdpObserver means a failure here does not stop the publish request below.
        peerConnection.setLocalDescription(new DefaultSdpObserver(), sessionDescription);
        final List<MidLabel> labels = getMidLabels();
        gateway.sendMessage(RequestFactory.publishVideoConference(callIdentifier, conferenceId, sessionDescription.description,
                labels.toArray(new MidLabel[labels.size()]), type));
    }

    /**
     * Builds labels in a fixed order, camera first, then screen share: with both present the
     * result is [camera, screenshare]; with only screen share it is one entry; with neither it is
     * empty and the request carries an empty array.
     */
    private List<MidLabel> getMidLabels() {
        final List<MidLabel> labels = new ArrayList<>();
        if (cameraTransceiver != null) {
            labels.add(new MidLabel(cameraTransceiver.getMid(), VideoType.CAMERA));
        }
        if (screenShareTransceiver != null) {
            labels.add(new MidLabel(screenShareTransceiver.getMid(), VideoType.SCREENSHARE));
        }
        return labels;
    }
}
