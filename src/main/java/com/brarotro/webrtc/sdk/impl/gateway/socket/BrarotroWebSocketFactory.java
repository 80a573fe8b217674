package com.brarotro.webrtc.sdk.impl.gateway.socket;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketFactory;

import java.io.IOException;
import java.net.URI;

public class BrarotroWebSocketFactory extends WebSocketFactory {

    private final String host;

    /**
     * Read each time a socket is created, so a change affects only later sockets; null leaves the
     * query parameter off.
     */
    private String instanceHash = null;

    public BrarotroWebSocketFactory(String host) {
        this.host = host;
    }

    public String getInstanceHash() {
        return instanceHash;
    }

    public void setInstanceHash(String instanceHash) {
        this.instanceHash = instanceHash;
    }

    @Override
    public WebSocket createSocket(URI uri, int timeout) throws IOException {
        // The passed URI is replaced, so both overloads end up at the generated address.
        return super.createSocket(generatePortunusUri(), timeout);
    }

    public WebSocket createSocket() throws IOException {
        return createSocket(generatePortunusUri());
    }

    private URI generatePortunusUri() {
        String url = String.format("wss://%s", host);
        if (instanceHash != null) {
            url += String.format("?instance=%s", instanceHash);
        }
        return URI.create(url);
    }
}
