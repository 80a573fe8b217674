/*
 * Contract the SDK uses for a signalling connection: open it with or without a timeout, close it
 * with a default or given code, send text, and read its config and token.
 */
package com.brarotro.webrtc.sdk.impl.gateway;

import com.brarotro.webrtc.sdk.impl.gateway.config.GatewayConfig;
import com.brarotro.webrtc.sdk.impl.util.AccessToken;

public interface Gateway {

    void connect(AccessToken token);

    void connectWithTimeout(AccessToken token);

    void disconnect();

    void disconnect(int closeCode);

    boolean isConnected();

    void sendMessage(String message);

    GatewayConfig getConfig();

    String getToken();
}
