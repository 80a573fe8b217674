package com.brarotro.webrtc.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.brarotro.webrtc.sdk.api.BrarotroRTC;
import com.brarotro.webrtc.sdk.api.event.listener.IncomingApplicationCallEventListener;
import com.brarotro.webrtc.sdk.impl.DefaultBrarotroRTC;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class ConnectionTest extends GatewayTest {

    /**
     * The registration goes to the singleton, so the same instance is returned, cast to
     * DefaultBrarotroRTC for the isConnected checks below.
     */
    private DefaultBrarotroRTC register(String token) {
        // The cast on the lambda picks the IncomingApplicationCallEventListener overload of
        // registerForActiveConnection.
        BrarotroRTC.getInstance().registerForActiveConnection(token, context, (IncomingApplicationCallEventListener) event -> { });
        return (DefaultBrarotroRTC) BrarotroRTC.getInstance();
    }

    @Test
    public void activeConnectionIsRegisteredByTheGateway() throws Exception {
        DefaultBrarotroRTC client = register(gateway.token("alice"));

        await("registered", client::isConnected);
        assertTrue(gateway.awaitConnected("alice", TIMEOUT));
    }

    @Test
    public void clientLogsAtItsLevelAndIsRefusedForAForgedToken() throws Exception {
        // getInstance hands back one object for the whole test; GatewayTest clears it between
        // tests.
        assertSame(BrarotroRTC.getInstance(), BrarotroRTC.getInstance());
        List<LogRecord> output = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                output.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger.getLogger("com.brarotro.webrtc.sdk").addHandler(handler);
        BrarotroRTC.setLogLevel(Level.SEVERE);
        try {
            String token = gateway.token("mallory");
            // Keeps the token up to and including its last '.' and replaces what follows with
            // "forged". For example, "a.b.c" becomes "a.b.forged".
            DefaultBrarotroRTC client = register(token.substring(0, token.lastIndexOf('.') + 1) + "forged");

            // Waits until the refusal reaches the log, so the checks below run after the attempt
            // has ended.
            await("the refusal", () -> output.stream().anyMatch(r -> r.getMessage().contains("Connection error")));
            assertTrue(output.stream().allMatch(r -> r.getLevel() == Level.SEVERE));
            assertFalse(client.isConnected());
            // A 200 ms wait is enough here because the refusal has already been logged.
            assertFalse(gateway.awaitConnected("mallory", 200));
        } finally {
            BrarotroRTC.setLogLevel(null);
            Logger.getLogger("com.brarotro.webrtc.sdk").removeHandler(handler);
        }
    }
}
