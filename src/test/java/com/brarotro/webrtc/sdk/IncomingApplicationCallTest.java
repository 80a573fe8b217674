package com.brarotro.webrtc.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.brarotro.webrtc.sdk.api.BrarotroRTC;
import com.brarotro.webrtc.sdk.api.call.IncomingApplicationCall;
import com.brarotro.webrtc.sdk.api.event.rtc.IncomingApplicationCallEvent;
import com.brarotro.webrtc.sdk.api.event.rtc.IncomingWebrtcCallEvent;
import com.brarotro.webrtc.sdk.api.event.listener.IncomingCallEventListener;
import com.brarotro.webrtc.sdk.api.event.listener.IncomingApplicationCallEventListener;
import com.brarotro.webrtc.sdk.api.model.CallStatus;
import com.brarotro.webrtc.sdk.api.options.DeclineOptions;
import com.brarotro.webrtc.sdk.stub.gateway.GatewayStandIn;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** An application calls a client that keeps an active connection. */
public class IncomingApplicationCallTest extends GatewayTest {

    /**
     * Records "established", "hangup CODE" and the other call events of the incoming call once
     * ring() attaches it.
     */
    private final RecordingListener listener = new RecordingListener();
    private final BlockingQueue<IncomingApplicationCallEvent> incoming = new LinkedBlockingQueue<>();

    private IncomingApplicationCall ring() throws Exception {
        // The cast on incoming::add picks the application-call overload; each incoming event lands
        // in the unbounded queue.
        BrarotroRTC.getInstance().registerForActiveConnection(gateway.token("bob"), context,
                (IncomingApplicationCallEventListener) incoming::add);
        assertTrue(gateway.awaitConnected("bob", TIMEOUT));
        String callId = gateway.callIdentity("bob", "support-line", Collections.singletonMap("topic", "billing"));

        IncomingApplicationCallEvent event = incoming.poll(TIMEOUT, TimeUnit.MILLISECONDS);
        assertNotNull("no incoming call", event);
        assertEquals("billing", event.getCustomData().get("topic"));
        IncomingApplicationCall call = event.getIncomingApplicationCall();
        assertEquals(callId, call.id());
        assertEquals(GatewayStandIn.APPLICATION, call.from());
        // The incoming call takes the SDK's single active application-call slot; the decline test
        // waits for this slot to empty.
        assertSame(call, BrarotroRTC.getInstance().getActiveApplicationCall());
        // Attached after the event, so only callbacks from here on, such as "established", are
        // recorded.
        call.setEventListener(listener);
        return call;
    }

    @Test
    public void acceptedCallIsEstablished() throws Exception {
        IncomingApplicationCall call = ring();

        call.accept();

        JSONObject accept = awaitMessage("bob", "application_call_accept");
        assertEquals(call.id(), accept.getString("callId"));
        assertEquals("answer", accept.getJSONObject("description").getString("type"));
        assertEquals("established", listener.next());
        assertEquals(CallStatus.ESTABLISHED, call.status());
    }

    @Test
    public void webrtcCallInTheLegacyLayoutReachesTheCallListener() throws Exception {
        BlockingQueue<IncomingWebrtcCallEvent> calls = new LinkedBlockingQueue<>();
        // This overload takes IncomingWebrtcCallEvent, so a WebRTC call must reach this listener
        // and not the application one.
        BrarotroRTC.getInstance().registerForActiveConnection(gateway.token("bob"), context, (IncomingCallEventListener) calls::add);
        assertTrue(gateway.awaitConnected("bob", TIMEOUT));

        // The legacy layout arrives as an application_call event but carries callsConfigurationId
        // WEBRTC and a customData JSON string whose type is WEBRTC.
        gateway.send("bob", new JSONObject()
                .put("event", "application_call").put("callId", "legacy-call").put("transaction", "t1")
                .put("caller", new JSONObject().put("identity", "carol").put("displayName", "Carol"))
                .put("callsConfigurationId", "WEBRTC")
                .put("description", new JSONObject().put("type", "offer").put("sdp", GatewayStandIn.offer()))
                .put("customData", "{\"type\":\"WEBRTC\",\"topic\":\"billing\"}"));

        IncomingWebrtcCallEvent event = calls.poll(TIMEOUT, TimeUnit.MILLISECONDS);
        assertNotNull("no incoming WebRTC call", event);
        // The custom data comes back as just topic=billing; the type key from the string is not in
        // it.
        assertEquals(Collections.singletonMap("topic", "billing"), event.getCustomData());
        // The counterpart is taken from the caller's identity in the message.
        assertEquals("carol", event.getIncomingWebrtcCall().counterpart().identifier());
    }

    @Test
    public void declinedCallTellsTheApplicationAndEnds() throws Exception {
        IncomingApplicationCall call = ring();

        // The decline option reaches the gateway as declineOnAllDevices true, checked below.
        call.decline(DeclineOptions.builder().setDeclineOnAllDevices(true).build());

        JSONObject decline = awaitMessage("bob", "application_call_decline");
        assertEquals(call.id(), decline.getString("callId"));
        assertTrue(decline.getBoolean("declineOnAllDevices"));
        // The slot is freed asynchronously after the decline, so this polls instead of asserting
        // at once.
        await("the call slot to be freed", () -> BrarotroRTC.getInstance().getActiveApplicationCall() == null);
        assertNull(gateway.awaitMessage("bob", "application_call_accept", 200));
    }
}
