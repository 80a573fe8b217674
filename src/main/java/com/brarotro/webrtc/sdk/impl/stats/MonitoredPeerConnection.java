/*
 * Pairs one native PeerConnection with the PeerConnectionMediaMonitor that collects its
 * statistics. create configures and builds the connection from the gateway's ICE servers, then
 * wraps it in a monitor tagged with call, conference and media type. close ends both in a fixed
 * order and returns the monitor's final totals.
 */
package com.brarotro.webrtc.sdk.impl.stats;

import com.brarotro.webrtc.sdk.api.model.stats.TotalMediaStats;
import com.brarotro.webrtc.sdk.impl.gateway.Gateway;
import com.brarotro.webrtc.sdk.impl.stats.monitor.PeerConnectionMediaMonitor;

import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;

/**
 * Class container for {@link PeerConnection}.
 * Used to monitor media statistics per one peer connection.
 */
public class MonitoredPeerConnection {

    private final PeerConnection peerConnection;

    private final PeerConnectionMediaMonitor monitor;

    public MonitoredPeerConnection(PeerConnection peerConnection, PeerConnectionMediaMonitor monitor) {
        this.peerConnection = peerConnection;
        this.monitor = monitor;
    }

    /**
     * The connection gathers ICE candidates only once, uses Unified Plan SDP and has DSCP marking
     * enabled. The tag is passed to the monitor as its string value.
     */
    public static MonitoredPeerConnection create(PeerConnectionFactory peerConnectionFactory, Gateway gateway, PeerConnection.Observer observer, String callId, PeerConnectionTag peerConnectionTag, String conferenceId, MediaType mediaType) {
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(gateway.getConfig().getIceServers());
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE;
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        rtcConfig.enableDscp = true;

        final PeerConnection peerConnection = peerConnectionFactory.createPeerConnection(rtcConfig, observer);
        final PeerConnectionMediaMonitor monitor = new PeerConnectionMediaMonitor(callId, peerConnectionTag.getValue(), conferenceId, peerConnection, mediaType, gateway);
        return new MonitoredPeerConnection(peerConnection, monitor);
    }

    public PeerConnection getPeerConnection() {
        return peerConnection;
    }

    public PeerConnectionMediaMonitor getMonitor() {
        return monitor;
    }

    public TotalMediaStats close() {
        // The monitor was built around this connection, so it is stopped and its totals are taken
        // before the connection is disposed.
        final TotalMediaStats totalMediaStats = monitor.stop();
        peerConnection.dispose();
        return totalMediaStats;
    }
}
