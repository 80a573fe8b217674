/*
 * Drives a single WebSocket connection to a signalling server and tracks its state as OFFLINE,
 * CONNECTING, RECONNECTING or CONNECTED. connect switches to CONNECTING and opens the socket on a
 * background thread through Runner, with SocketHandler attached as the socket listener. The
 * gateway registers itself on the EventBus and learns the outcome from events: RTCConnectedEvent
 * fills GatewayConfig and marks CONNECTED, while RTCDisconnectedEvent returns to OFFLINE and drops
 * the socket factory. The status field is shared by the caller, the background thread, a timeout
 * timer and the event handlers.
 */
package com.brarotro.webrtc.sdk.impl.gateway;

import android.util.Base64;

import com.brarotro.webrtc.sdk.api.BrarotroRTC;
import com.brarotro.webrtc.sdk.impl.event.reconnect.RTCCallReconnected;
import com.brarotro.webrtc.sdk.impl.event.reconnect.RTCCallReconnecting;
import com.brarotro.webrtc.sdk.impl.event.rtc.RTCConnectedEvent;
import com.brarotro.webrtc.sdk.impl.event.rtc.RTCDisconnectedEvent;
import com.brarotro.webrtc.sdk.impl.gateway.config.GatewayConfig;
import com.brarotro.webrtc.sdk.impl.gateway.socket.BrarotroWebSocketFactory;
import com.brarotro.webrtc.sdk.impl.gateway.socket.RequestFactory;
import com.brarotro.webrtc.sdk.impl.gateway.socket.SocketHandler;
import com.brarotro.webrtc.sdk.impl.log.LogService;
import com.brarotro.webrtc.sdk.impl.util.AccessToken;
import com.brarotro.webrtc.sdk.impl.util.Runner;
import com.brarotro.webrtc.sdk.logging.Logger;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketState;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import static java.lang.String.format;

public class BrarotroGateway implements Gateway {

    private static final Logger LOGGER = Logger.getLogger(BrarotroGateway.class.getName());

    /**
     * Delay in milliseconds given to Timer.schedule; a gateway still connecting or reconnecting
     * after 5000 ms is closed with code 4000.
     */
    public static final int CALL_CONNECT_TIMEOUT = 5000;

    private final GatewayConfig gatewayConfig;
    private final EventBus eventBus;
    private final SocketHandler socketHandler;
    /**
     * encodeDeviceInfo first assigns the raw device info to this field, then the initializer
     * overwrites it with the Base64 form, so the field ends up holding the encoded string.
     */
    private String deviceInfo = encodeDeviceInfo();
    private WebSocket webSocket;
    /**
     * Created lazily from the token's URL and kept across reconnects; set to null on a
     * disconnected event so the next connect builds a fresh one.
     */
    private BrarotroWebSocketFactory socketFactory;
    private volatile BrarotroGatewayStatus status = BrarotroGatewayStatus.OFFLINE;
    /**
     * Raw JWT, kept so reconnect can rebuild an AccessToken without the caller.
     */
    private String token;

    public BrarotroGateway(EventBus eventBus, BrarotroRTC brarotroRTC) {
        this.gatewayConfig = new GatewayConfig();
        this.socketHandler = new SocketHandler(eventBus, brarotroRTC, this);
        this.eventBus = eventBus;
        eventBus.register(this);
    }

    public void connect(AccessToken token) {
        this.token = token.getJwt();
        LogService.shared.setToken(token);

        // The token is stored before this check, so a call made while not offline still replaces
        // the stored token even though it opens nothing.
        if (!isOffline()) {
            LOGGER.warn("[BRAROTRO GW] Gateway is not offline.");
            return;
        }
        // Set before the async work starts so a second connect in the meantime returns early.
        status = BrarotroGatewayStatus.CONNECTING;

        Runner.runAsync(() -> {
            try {
                connectSocket(token);
            } catch (Exception e) {
                LOGGER.error(format("[PORTUNUS] Connection error: %s", e.getMessage()));
                // A failure is posted as a disconnected event, which this gateway also receives
                // and which puts it back to OFFLINE.
                eventBus.post(new RTCDisconnectedEvent(e.getMessage()));
            }
        });
    }

    @Override
    public void connectWithTimeout(AccessToken token) {
        connect(token);
        scheduleConnectionCheck();
    }

    @Override
    public void disconnect() {
        disconnect(4000);
    }

    @Override
    public void disconnect(int closeCode) {
        if (isOffline()) {
            LOGGER.warn("[BRAROTRO GW] Gateway is offline");
            return;
        }

        // Code 4000 is handled below: the socket's own later report must not reach the handler, which
        // by then may serve the next connection.
        if (closeCode == 4000) {
            webSocket.removeListener(socketHandler);
        }
        webSocket.disconnect(closeCode);

        if (closeCode == 4000) {
            socketHandler.onDisconnected(webSocket, null, WebSocketFrame.createCloseFrame(closeCode), false);
        } else if (closeCode == 1013) {
            socketFactory.setInstanceHash(null);
        }
    }

    public boolean isConnected() {
        return BrarotroGatewayStatus.CONNECTED.equals(status);
    }

    public boolean isConnecting() {
        // Counts RECONNECTING as connecting, so the timeout check also closes a reconnection that
        // takes too long.
        return BrarotroGatewayStatus.CONNECTING.equals(status) || isReconnecting();
    }

    public boolean isReconnecting() {
        return BrarotroGatewayStatus.RECONNECTING.equals(status);
    }

    public boolean isOffline() {
        return BrarotroGatewayStatus.OFFLINE.equals(status);
    }

    public void sendMessage(String message) {
        // Messages sent while the socket is not OPEN are logged and dropped, not queued.
        if (webSocket.getState().equals(WebSocketState.OPEN)) {
            LOGGER.info(format("[PORTUNUS] Sending message: %s", message));
            webSocket.sendText(message);
        } else {
            LOGGER.warn(format("[PORTUNUS] Socket is not opened, could not send message: %s", message));
        }
    }

    @Override
    public GatewayConfig getConfig() {
        return gatewayConfig;
    }

    @Override
    public String getToken() {
        return this.token;
    }

    @Subscribe
    public void onRTCConnectedEvent(RTCConnectedEvent event) {
        LOGGER.info(format("[BRAROTRO GW] Received %s", event));
        gatewayConfig.setIceServers(event.getIceServers());
        gatewayConfig.setApiUrl(event.getApiUrl());
        gatewayConfig.setLogLevel(event.getLogLevel());
        // The hash stays on the factory for later sockets until a 1013 close or a disconnected
        // event discards it.
        socketFactory.setInstanceHash(event.getInstanceHash());
        status = BrarotroGatewayStatus.CONNECTED;
    }

    @Subscribe
    public void onRTCReconnectedEvent(RTCCallReconnected event) {
        LOGGER.info(format("[BRAROTRO GW] Received %s", event));
        status = BrarotroGatewayStatus.CONNECTED;
    }

    @Subscribe
    public void onRTCDisconnectedEvent(RTCDisconnectedEvent event) {
        LOGGER.info(format("[BRAROTRO GW] Received %s", event));
        status = BrarotroGatewayStatus.OFFLINE;
        webSocket.removeListener(socketHandler);
        socketHandler.cleanup();
        socketFactory = null;
    }

    /**
     * Runs on the caller's thread and throws socket errors to it. RTCCallReconnecting is posted
     * only when leaving CONNECTED, so repeated attempts during RECONNECTING post nothing more. The
     * handler is detached from the old socket first, so that socket's late events don't reach it.
     */
    public void reconnect() throws IOException, WebSocketException {
        if (isConnected()) {
            eventBus.post(new RTCCallReconnecting());
        }
        status = BrarotroGatewayStatus.RECONNECTING;
        webSocket.removeListener(socketHandler);
        connectSocket(new AccessToken(token));
    }

    private void scheduleConnectionCheck() {
        // Each call makes a new Timer whose task runs once, 5000 ms later, and calls disconnect(),
        // which uses close code 4000.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (isConnecting()) {
                    disconnect();
                }
            }
        }, CALL_CONNECT_TIMEOUT);
    }

    private void connectSocket(AccessToken token) throws WebSocketException, IOException {
        if (socketFactory == null) {
            socketFactory = new BrarotroWebSocketFactory(token.getPortunusUrl());
        }
        webSocket = socketFactory.createSocket();
        webSocket.addListener(socketHandler);
        // The encoded token and device info go out as WebSocket subprotocols, so they reach the
        // server in the opening handshake.
        webSocket.addProtocol(token.getEncoded());
        webSocket.addProtocol(deviceInfo);
        // A ping is sent every 7000 ms.
        webSocket.setPingInterval(Properties.PING_PONG_PERIOD);
        webSocket.connect();
    }

    private String encodeDeviceInfo() {
        deviceInfo = RequestFactory.deviceInfo();
        // NO_PADDING and NO_WRAP give one line with no trailing '=' and no newline.
        return Base64.encodeToString(deviceInfo.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public void setStatus(BrarotroGatewayStatus status) {
        this.status = status;
    }

    public BrarotroGatewayStatus getStatus() {
        return status;
    }
}
