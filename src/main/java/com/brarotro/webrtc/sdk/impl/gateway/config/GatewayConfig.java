/*
 * Holds the gateway settings: the ICE servers handed to WebRTC peer connections, the API host and
 * the log level. Each setting starts from a built-in default until its setter replaces it. Setting
 * ICE servers converts the SDK's own IceServer model into WebRTC's PeerConnection.IceServer, so
 * the getter always returns the WebRTC form.
 */
package com.brarotro.webrtc.sdk.impl.gateway.config;

import com.brarotro.webrtc.sdk.impl.model.IceServer;
import com.brarotro.webrtc.sdk.logging.LogLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.webrtc.PeerConnection;

/**
 * Configuration for WebRTC gateway. <br>
 *
 */
public class GatewayConfig {

    private static final String DEFAULT_ICE_SERVER = "stun:stun.gateway.example:443";
    private static final String DEFAULT_API_URL = "api.gateway.example";
    private static final LogLevel DEFAULT_LOG_LEVEL = LogLevel.ERROR;

    /**
     * The default is an unmodifiable single-element list, so the list from getIceServers cannot be
     * added to until setIceServers replaces it with a fresh ArrayList.
     */
    private List<PeerConnection.IceServer> iceServers = Collections.singletonList(getDefaultIceServer());
    private String apiUrl = DEFAULT_API_URL;
    private LogLevel logLevel = DEFAULT_LOG_LEVEL;

    public List<PeerConnection.IceServer> getIceServers() {
        return iceServers;
    }

    /**
     * Replaces the whole list rather than merging. The argument must be non-null because
     * conversion iterates it, and an empty list leaves no ICE servers at all.
     */
    public void setIceServers(List<IceServer> newIceServers) {
        this.iceServers = convert(newIceServers);
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    private PeerConnection.IceServer getDefaultIceServer() {
        return PeerConnection.IceServer.builder(DEFAULT_ICE_SERVER).createIceServer();
    }

    private List<PeerConnection.IceServer> convert(List<IceServer> iceServers) {
        List<PeerConnection.IceServer> pcIceServers = new ArrayList<>();
        for (IceServer iceServer : iceServers) {
            pcIceServers.add(createPeerConnectionIceServer(iceServer));
        }
        return pcIceServers;
    }

    /**
     * Username and password are set only when present, so servers without credentials are built
     * with the builder's defaults.
     */
    private PeerConnection.IceServer createPeerConnectionIceServer(IceServer iceServer) {
        PeerConnection.IceServer.Builder pcIceServerBuilder = PeerConnection.IceServer.builder(iceServer.getUrls());
        if (iceServer.getUsername() != null) {
            pcIceServerBuilder.setUsername(iceServer.getUsername());
        }
        if (iceServer.getCredential() != null) {
            pcIceServerBuilder.setPassword(iceServer.getCredential());
        }
        return pcIceServerBuilder.createIceServer();
    }
}
