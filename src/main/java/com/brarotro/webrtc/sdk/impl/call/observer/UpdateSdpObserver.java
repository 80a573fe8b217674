/*
 * After a description is created, installs it locally and sends an update request with the call
 * identifier, SDP text and the type string given at construction. Set success and all failures
 * fall into empty overrides, so none of them is reported.
 */
package com.brarotro.webrtc.sdk.impl.call.observer;

import com.brarotro.webrtc.sdk.impl.call.CallIdentifier;
import com.brarotro.webrtc.sdk.impl.gateway.Gateway;
import com.brarotro.webrtc.sdk.impl.gateway.socket.RequestFactory;

import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

public class UpdateSdpObserver extends DefaultSdpObserver {
    private CallIdentifier callIdentifier;
    private PeerConnection peerConnection;
    private Gateway gateway;
    /**
     * A string sent with the request as given, not derived from the created description.
     */
    private String type;

    public UpdateSdpObserver(CallIdentifier callIdentifier, PeerConnection peerConnection, Gateway gateway, String type) {
        this.callIdentifier = callIdentifier;
        this.peerConnection = peerConnection;
        this.gateway = gateway;
        this.type = type;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        peerConnection.setLocalDescription(new DefaultSdpObserver(), sessionDescription);
        // Sent right after the setLocalDescription call is made, whatever its later outcome.
        gateway.sendMessage(RequestFactory.update(callIdentifier, sessionDescription.description, type));
    }

    @Override
    public void onSetSuccess() {}

    @Override
    public void onCreateFailure(String error) {}

    @Override
    public void onSetFailure(String error) {}
}
