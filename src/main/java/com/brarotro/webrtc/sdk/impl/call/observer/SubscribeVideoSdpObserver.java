/*
 * After a description is created, installs it locally and sends a startVideoConference request
 * with the call id, conference id, SDP text and the type given at construction. Set success and
 * all failures fall into empty overrides, so none of them raises an event or any further request.
 */
package com.brarotro.webrtc.sdk.impl.call.observer;

import com.brarotro.webrtc.sdk.impl.gateway.Gateway;
import com.brarotro.webrtc.sdk.impl.gateway.socket.RequestFactory;

import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

public class SubscribeVideoSdpObserver extends DefaultSdpObserver {
    private final String callId;
    private final String conferenceId;
    private final PeerConnection peerConnection;
    private final Gateway gateway;
    /**
     * Sent as given, even if the created description's own type differs.
     */
    private final SessionDescription.Type type;

    public SubscribeVideoSdpObserver(String callId, String conferenceId, PeerConnection peerConnection, Gateway gateway
            , SessionDescription.Type type) {
        this.callId = callId;
        this.conferenceId = conferenceId;
        this.peerConnection = peerConnection;
        this.gateway = gateway;
        this.type = type;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        peerConnection.setLocalDescription(new DefaultSdpObserver(), sessionDescription);
        // Sent without waiting for setLocalDescription to finish, so the request goes out even if
        // setting later fails.
        gateway.sendMessage(RequestFactory.startVideoConference(callId, conferenceId, sessionDescription.description, type));
    }

    @Override
    public void onSetSuccess() {}

    @Override
    public void onCreateFailure(String error) {}

    @Override
    public void onSetFailure(String error) {}
}
