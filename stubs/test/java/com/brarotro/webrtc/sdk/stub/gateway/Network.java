// Stand-in for the platform's gateway: its network side (registration settings, dropped and refused connections,
// held replies to log uploads, the media address of the ends it plays, and the network events of the parties it plays).
package com.brarotro.webrtc.sdk.stub.gateway;

import static com.brarotro.webrtc.sdk.stub.gateway.GatewayStandIn.obj;

import org.java_websocket.framing.CloseFrame;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.CountDownLatch;

/** Reached through {@link GatewayStandIn#network()}. */
public class Network {

    private static DatagramSocket media;
    private final GatewayStandIn gateway;
    private volatile String apiUrl;
    private volatile String logLevel = "ERROR";
    private volatile boolean refuseReconnects;
    private volatile CountDownLatch logReplies;

    Network(GatewayStandIn gateway) {
        this.gateway = gateway;
    }

    /** The apiUrl that `registered` carries from now on (default: this stand-in's HTTPS host and port). */
    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    /** The logLevel (INFO, WARN or ERROR) that `registered` carries from now on (default ERROR). */
    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    String apiUrl() {
        return apiUrl != null ? apiUrl : "127.0.0.1:" + gateway.httpsPort();
    }

    String logLevel() {
        return logLevel;
    }

    /** From now on every reconnect (a connect naming its instance) is refused at the handshake. */
    public void refuseReconnects(boolean refuse) {
        this.refuseReconnects = refuse;
    }

    boolean refuses(String resource) {
        return refuseReconnects && resource.contains("instance=");
    }

    /** From now on the API holds its replies to log uploads (each upload still arrives), until called with false. */
    public void holdLogReplies(boolean hold) {
        CountDownLatch held = logReplies;
        logReplies = hold ? new CountDownLatch(1) : null;
        if (held != null) {
            held.countDown();
        }
    }

    /** Waits while the replies to log uploads are held. */
    void logReply() {
        CountDownLatch held = logReplies;
        try {
            if (held != null) {
                held.await();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The network drops the identity's connection: it closes with 1001 (going away), a code below 4000. */
    public void drop(String identity) {
        gateway.disconnect(identity, CloseFrame.GOING_AWAY);
    }

    /** The application end trickles its host candidate: the address where the ends this stand-in plays take media. */
    void trickle(String identity, String callId) {
        gateway.send(identity, obj("event", "trickle_ice", "callId", callId, "sdpMid", "0", "sdpMLineIndex", 0,
                "candidate", "candidate:1 1 udp 2122260223 127.0.0.1 " + mediaPort() + " typ host"));
    }

    private static synchronized int mediaPort() {
        try {
            if (media == null) {
                media = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            }
            return media.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Tells the client of the call the network quality (1 BAD .. 5 EXCELLENT) of a participant it plays: the identity in
     * the call's room, or else the far end of the call.
     */
    public boolean participantNetworkQuality(String callId, String participant, int networkQuality) {
        return toCall(callId, "participant_network_quality", participant, networkQuality);
    }

    /** Tells the client of the call that the participant (in its room, or else its far end) lost its connection. */
    public boolean participantDisconnected(String callId, String participant) {
        return toCall(callId, "participant_disconnected", participant, null);
    }

    /** Tells the client of the call that the participant (in its room, or else its far end) is back. */
    public boolean participantReconnected(String callId, String participant) {
        return toCall(callId, "participant_reconnected", participant, null);
    }

    /** Sends the event with the participant's endpoint as the client knows it; false if it has no such participant. */
    private boolean toCall(String callId, String event, String participant, Integer networkQuality) {
        JSONObject endpoint = gateway.rooms().endpoint(callId, participant);
        if (endpoint == null && gateway.farEnds().of(callId) != null) {
            endpoint = gateway.farEnds().endpoint(callId);
        }
        return endpoint != null && gateway.farEnds().send(callId, obj("event", event, "endpoint", endpoint, "networkQuality", networkQuality));
    }
}
