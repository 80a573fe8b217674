/*
 * Drives the SDK's push features against the test gateway and checks what the app sees and what
 * the gateway's push registry holds afterwards. Registration tests start from the identity token
 * the gateway issues for "bob". enable() and handleIncomingCall() turn the SDK's callbacks into
 * queue entries, which are polled with TIMEOUT so that a missing callback fails the test instead
 * of hanging it. Registration, rotation and refusal finish asynchronously, so state checks wait on
 * await() rather than reading once. Pushed calls are built by the gateway as the data map a push
 * carries, then passed through the SDK's classifiers and handlers.
 */
package com.brarotro.webrtc.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brarotro.webrtc.sdk.api.BrarotroRTC;
import com.brarotro.webrtc.sdk.api.call.IncomingApplicationCall;
import com.brarotro.webrtc.sdk.api.call.IncomingWebrtcCall;
import com.brarotro.webrtc.sdk.api.event.rtc.IncomingApplicationCallEvent;
import com.brarotro.webrtc.sdk.api.event.rtc.IncomingWebrtcCallEvent;
import com.brarotro.webrtc.sdk.api.model.CallStatus;
import com.brarotro.webrtc.sdk.api.model.push.EnablePushNotificationResult;
import com.brarotro.webrtc.sdk.api.model.push.Status;
import com.brarotro.webrtc.sdk.impl.push.FcmTokenRefresher;
import com.brarotro.webrtc.sdk.stub.gateway.GatewayStandIn;
import com.brarotro.webrtc.sdk.stub.gateway.PushRegistry.Registration;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Logger;

/** Push: this device registered for the identity, a rotated device token, calls announced by push. */
public class PushTest extends GatewayTest {

    /**
     * Path on the gateway where registration requests land; awaitRequest on it returns them in the
     * order they were made.
     */
    private static final String REGISTRATION = "/webrtc/1/push/registration";

    /**
     * Receives each enablePushNotification result; it is shared by every enable() call, and each
     * call takes one entry off it.
     */
    private final BlockingQueue<EnablePushNotificationResult> results = new LinkedBlockingQueue<>();
    private final RecordingListener listener = new RecordingListener();
    /**
     * The device token the messaging instance reports; the registration the SDK makes from this
     * device is expected to carry it.
     */
    private final String deviceToken = FirebaseMessaging.getInstance().getToken().getResult();

    /**
     * Polls for at most TIMEOUT milliseconds; a null poll fails with the message rather than
     * returning a null status.
     */
    private Status enable(String token) throws InterruptedException {
        BrarotroRTC.getInstance().enablePushNotification(token, context, "push-config", results::add);
        EnablePushNotificationResult result = results.poll(TIMEOUT, TimeUnit.MILLISECONDS);
        assertNotNull("no push registration result", result);
        return result.getStatus();
    }

    /**
     * Registrations the gateway's push registry holds for "bob", compared below as a list.
     */
    private List<Registration> registered() {
        return gateway.push().registrations("bob");
    }

    @Test
    public void enabledDeviceIsRegisteredUntilDisabled() throws Exception {
        assertEquals(Status.SUCCESS, enable(gateway.token("bob")));
        assertEquals(List.of(new Registration("bob", deviceToken, "push-config")), registered());

        // A token the platform did not sign neither unregisters the device nor keeps the app from trying again.
        String token = gateway.token("bob");
        // Keeps everything up to and including the last dot and swaps only what follows, so
        // "x.y.z" becomes "x.y.not-signed-by-the-platform"; a token with no dot gives -1 + 1 = 0,
        // and the whole token is replaced.
        String foreign = token.substring(0, token.lastIndexOf('.') + 1) + "not-signed-by-the-platform";
        BrarotroRTC.getInstance().disablePushNotification(foreign, context);
        // The first request on the path is the POST from the enable above; only the one after it
        // is the DELETE the foreign token caused.
        assertEquals("POST", gateway.awaitRequest(REGISTRATION, TIMEOUT).method());
        assertEquals("DELETE", gateway.awaitRequest(REGISTRATION, TIMEOUT).method());
        // The refused DELETE leaves the single registration in place.
        assertEquals(1, registered().size());
        BrarotroRTC.getInstance().disablePushNotification(gateway.token("bob"), context);
        // Removal completes off the test thread, so the registry is polled until it is empty.
        await("the device to be unregistered", () -> registered().isEmpty());

        // The same foreign token is refused for enabling too, and nothing is registered in its
        // place.
        assertEquals(Status.ERROR, enable(foreign));
        assertTrue(registered().isEmpty());
    }

    @Test
    public void rotatedDeviceTokenMovesTheRegistration() throws Exception {
        assertEquals(Status.SUCCESS, enable(gateway.token("bob")));

        // Firebase's part: it starts the messaging service the SDK's manifest declares and hands it the new token.
        FcmTokenRefresher service = Robolectric.buildService(FcmTokenRefresher.class).create().get();
        service.onNewToken("rotated-device-token");

        Registration moved = new Registration("bob", "rotated-device-token", "push-config");
        // Comparing with a one-element list shows that the old registration was replaced, not
        // joined by a second one.
        await("the registration to move to the new device token", () -> registered().equals(List.of(moved)));

        // The next rotation starts from the device token now registered.
        service.onNewToken("rotated-again");
        Registration again = new Registration("bob", "rotated-again", "push-config");
        await("the registration to move again", () -> registered().equals(List.of(again)));
    }

    @Test
    public void rotationTheServerRefusesIsLoggedWithItsReason() throws Exception {
        // Copy-on-write, so the log handler can append from SDK threads while the await below
        // streams over the list.
        List<String> warnings = new CopyOnWriteArrayList<>();
        Handler handler = logTo(warnings);
        // Attached to the SDK's package logger, so records from its child loggers reach it through
        // the logger hierarchy.
        Logger.getLogger("com.brarotro.webrtc.sdk").addHandler(handler);
        try {
            // This device never registered: the platform has no registration to move.
            Robolectric.buildService(FcmTokenRefresher.class).create().get().onNewToken("rotated-device-token");

            // The refusal surfaces only as a log message that carries the server's reason.
            await("the refusal's reason in the log", () -> warnings.stream().anyMatch(m -> m.contains("Device token not registered")));
            assertTrue(registered().isEmpty());
        } finally {
            // Loggers are process-wide, so the handler is removed even when an assertion fails,
            // which keeps it out of later tests.
            Logger.getLogger("com.brarotro.webrtc.sdk").removeHandler(handler);
        }
    }

    @Test
    public void pushedWebrtcCallIsAcceptedAndAnotherDeclined() throws Exception {
        BrarotroRTC rtc = BrarotroRTC.getInstance();
        // A WEBRTC call from "alice" to "bob" with custom data, then an application call to
        // "carol"; the asserts show that each classifier accepts only its own kind and that a map
        // holding only custom data is not taken for a call.
        Map<String, String> push = gateway.push().pushCall("bob", "alice", "WEBRTC", Map.of("topic", "billing"));
        Map<String, String> applicationPush = gateway.push().pushCall("carol", GatewayStandIn.APPLICATION, "support-line", null);
        assertTrue(rtc.isIncomingCall(push));
        assertFalse(rtc.isIncomingApplicationCall(push));
        assertFalse(rtc.isIncomingCall(applicationPush));
        assertFalse(rtc.isIncomingCall(Map.of("topic", "billing")));

        IncomingWebrtcCall call = handleIncomingCall(push);
        assertEquals("alice", call.counterpart().identifier());
        // The SDK's event_ack, sent as "bob", is awaited before accepting.
        awaitMessage("bob", "event_ack");
        call.accept();
        // Accepting a pushed WEBRTC call goes out as application_call_accept naming the same call
        // id.
        assertEquals(call.id(), awaitMessage("bob", "application_call_accept").getString("callId"));
        await("the pushed call established", () -> call.status() == CallStatus.ESTABLISHED);
        call.hangup();
        // The second push is handled only once hangup has emptied the active-call slot.
        await("the call slot to be freed", () -> rtc.getActiveCall() == null);

        IncomingWebrtcCall second = handleIncomingCall(gateway.push().pushCall("bob", "alice", "WEBRTC", null));
        second.decline();
        assertEquals(second.id(), awaitMessage("bob", "application_call_decline").getString("callId"));
        // The decline is checked in the gateway's own record of the call, not only in the outgoing
        // message.
        await("the stand-in to be told", () -> "DECLINED".equals(gateway.call(second.id()).state));
    }

    /**
     * Registers a queue as the listener and waits up to TIMEOUT for the event, checking its call
     * id against the push's "callId" entry.
     */
    private IncomingWebrtcCall handleIncomingCall(Map<String, String> push) throws InterruptedException {
        BlockingQueue<IncomingWebrtcCallEvent> calls = new LinkedBlockingQueue<>();
        BrarotroRTC.getInstance().handleIncomingCall(push, context, calls::add);
        IncomingWebrtcCallEvent event = calls.poll(TIMEOUT, TimeUnit.MILLISECONDS);
        assertNotNull("no incoming WebRTC call", event);
        assertEquals(push.get("callId"), event.getIncomingWebrtcCall().id());
        // Both sides are compared as JSON text; with the single key used here, key order cannot
        // make equal data compare unequal.
        assertEquals(push.get("customData"), new JSONObject(event.getCustomData()).toString());
        return event.getIncomingWebrtcCall();
    }

    @Test
    public void pushedApplicationCallIsAccepted() throws Exception {
        BrarotroRTC rtc = BrarotroRTC.getInstance();
        Map<String, String> push = gateway.push().pushCall("bob", GatewayStandIn.APPLICATION, "support-line", Map.of("topic", "billing"));
        assertTrue(rtc.isIncomingApplicationCall(push));
        assertFalse(rtc.isIncomingApplicationCall(Map.of("topic", "billing")));

        BlockingQueue<IncomingApplicationCallEvent> calls = new LinkedBlockingQueue<>();
        rtc.handleIncomingApplicationCall(push, context, calls::add);
        IncomingApplicationCallEvent event = calls.poll(TIMEOUT, TimeUnit.MILLISECONDS);
        assertNotNull("no incoming application call", event);
        // The application event hands custom data back as a map, compared directly with the map
        // that was pushed.
        assertEquals(Map.of("topic", "billing"), event.getCustomData());
        IncomingApplicationCall call = event.getIncomingApplicationCall();
        assertEquals(GatewayStandIn.APPLICATION, call.from());
        // Set before accept, so that the established callback is recorded.
        call.setEventListener(listener);

        call.accept();

        assertEquals(push.get("callId"), awaitMessage("bob", "application_call_accept").getString("callId"));
        assertEquals("established", listener.next());
        assertEquals(CallStatus.ESTABLISHED, call.status());
    }
}
