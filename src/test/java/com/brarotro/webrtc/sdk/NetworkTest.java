package com.brarotro.webrtc.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.brarotro.webrtc.sdk.api.BrarotroRTC;
import com.brarotro.webrtc.sdk.api.call.ApplicationCall;
import com.brarotro.webrtc.sdk.api.call.RoomCall;
import com.brarotro.webrtc.sdk.api.call.WebrtcCall;
import com.brarotro.webrtc.sdk.api.event.call.CallHangupEvent;
import com.brarotro.webrtc.sdk.api.event.call.ParticipantDisconnectedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ParticipantReconnectedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ReconnectedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ReconnectingEvent;
import com.brarotro.webrtc.sdk.api.event.call.RoomLeftEvent;
import com.brarotro.webrtc.sdk.api.event.listener.ApplicationCallEventListener;
import com.brarotro.webrtc.sdk.api.event.listener.ParticipantNetworkQualityEventListener;
import com.brarotro.webrtc.sdk.api.event.listener.RemoteNetworkQualityEventListener;
import com.brarotro.webrtc.sdk.api.event.listener.RoomCallEventListener;
import com.brarotro.webrtc.sdk.api.event.listener.WebrtcCallEventListener;
import com.brarotro.webrtc.sdk.api.event.network.NetworkQualityChangedEvent;
import com.brarotro.webrtc.sdk.api.event.network.ParticipantNetworkQualityChangedEvent;
import com.brarotro.webrtc.sdk.api.event.network.RemoteNetworkQualityChangedEvent;
import com.brarotro.webrtc.sdk.api.exception.ActionFailedException;
import com.brarotro.webrtc.sdk.api.model.CallStatus;
import com.brarotro.webrtc.sdk.api.model.network.NetworkQuality;
import com.brarotro.webrtc.sdk.api.model.stats.AudioStats;
import com.brarotro.webrtc.sdk.api.model.stats.TotalMediaStats;
import com.brarotro.webrtc.sdk.api.options.ApplicationCallOptions;
import com.brarotro.webrtc.sdk.api.options.WebrtcCallOptions;
import com.brarotro.webrtc.sdk.api.request.CallWebrtcRequest;
import com.brarotro.webrtc.sdk.api.request.RoomRequest;
import com.brarotro.webrtc.sdk.impl.gateway.BrarotroGateway;
import com.brarotro.webrtc.sdk.stub.gateway.FarEnds;
import com.brarotro.webrtc.sdk.stub.gateway.GatewayStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class NetworkTest extends GatewayTest {

    /** The network the org.webrtc stand-in stands for (a clean loopback link when unset). */
    private static final String NETWORK = "brarotro.stub.network";
    /** The SDK takes stats every 5 s and judges the quality over two of them: a change shows about 10 s later. */
    private static final long QUALITY_TIMEOUT = 2 * TIMEOUT;

    /**
     * Records call events as strings in the base queue, and quality changes and the last hangup
     * event separately.
     */
    private final NetworkListener listener = new NetworkListener();
    /** The callbacks of the listeners made by {@link #recorder(Class)}, as {name, event}. */
    private final BlockingQueue<Object[]> callbacks = new LinkedBlockingQueue<>();

    /**
     * JUnit 4 runs this before the base class's stopGateway.
     */
    @After
    public void cleanNetwork() {
        System.clearProperty(NETWORK);
    }

    /**
     * Attaches the quality listener only once the call is established, so every change after that
     * goes to qualities.
     */
    private ApplicationCall establishedCall(boolean autoReconnect) throws Exception {
        ApplicationCall call = establishedCall(listener, ApplicationCallOptions.builder().autoReconnect(autoReconnect).build());
        call.setNetworkQualityEventListener(listener.qualities::add);
        return call;
    }

    /**
     * Binds the base recorder to this test's shared callbacks queue.
     */
    private <T> T recorder(Class<T> type) {
        return recorder(type, callbacks);
    }

    /** Skips the recorded callbacks up to the one named, and returns its event. */
    @SuppressWarnings("unchecked")
    private <T> T awaitCallback(String name) throws InterruptedException {
        // Each poll waits up to TIMEOUT. Callbacks with other names are discarded for good, so a
        // test must await callbacks in the order they happen. The event returned is null for a
        // callback without arguments.
        for (Object[] callback; (callback = callbacks.poll(TIMEOUT, TimeUnit.MILLISECONDS)) != null; ) {
            if (name.equals(callback[0])) {
                return (T) callback[1];
            }
        }
        throw new AssertionError("no " + name + " arrived");
    }

    private NetworkQualityChangedEvent nextQuality() throws InterruptedException {
        // Waits 2 × 10 s = 20 s, since a change only shows about 10 s after the link changes.
        NetworkQualityChangedEvent event = listener.qualities.poll(QUALITY_TIMEOUT, TimeUnit.MILLISECONDS);
        assertNotNull("no network quality change arrived", event);
        return event;
    }

    @Test
    public void networkQualityFollowsTheNetwork() throws Exception {
        // A link with 450 ms round trip, 40 jitter and 8 loss is judged BAD, and the event's
        // current audio stats carry the same round trip and jitter.
        System.setProperty(NETWORK, "rtt=450,jitter=40,loss=8");
        ApplicationCall call = establishedCall(false);

        NetworkQualityChangedEvent poor = nextQuality();
        assertEquals(NetworkQuality.BAD, poor.getNetworkQuality());
        AudioStats current = poor.getCurrentMediaStats().getCurrentAudioStats();
        assertEquals(450L, (long) current.getRoundTripTime());
        assertEquals(40, current.getJitter());
        assertTrue(current.getPacketsSent() > 0);
        // The SDK also reports the change to the gateway, with the quality's score and the call's
        // id.
        JSONObject told = awaitMessage("alice", "network_quality_changed");
        assertEquals(call.id(), told.getString("callId"));
        assertEquals(NetworkQuality.BAD.getScore(), told.getInt("networkQuality"));

        // Clearing the property returns to the loopback link, which the next change reports as
        // EXCELLENT.
        System.clearProperty(NETWORK);
        NetworkQualityChangedEvent clean = nextQuality();
        assertEquals(NetworkQuality.EXCELLENT, clean.getNetworkQuality());
        assertEquals(NetworkQuality.EXCELLENT.getScore(), awaitMessage("alice", "network_quality_changed").getInt("networkQuality"));
    }

    @Test
    public void hangupAndRoomLeaveCarryTheAudioTotals() throws Exception {
        System.setProperty(NETWORK, "rtt=450,jitter=40,loss=8");
        ApplicationCall call = establishedCall(false);
        // Waiting for a quality change ensures stats have been taken before the hangup, so the
        // totals carry the 450 ms round trip.
        nextQuality();
        call.hangup();
        assertEquals("hangup NORMAL_HANGUP", listener.next());
        assertAudioTotals(listener.hangup.getTotalMediaStats());

        // The property is still set, so the room's totals are checked against the same link.
        RoomCall room = BrarotroRTC.getInstance().joinRoom(new RoomRequest(gateway.token("alice"), context,
                recorder(RoomCallEventListener.class), "lobby"));
        awaitCallback("onRoomJoined");
        room.setNetworkQualityEventListener(listener.qualities::add);
        nextQuality();
        room.leave();
        RoomLeftEvent left = awaitCallback("onRoomLeft");
        assertAudioTotals(left.getTotalMediaStats());
    }

    /** What the microphone sent (10 ms of 16-bit mono at 48 kHz a packet) and the network's round-trip time. */
    private static void assertAudioTotals(TotalMediaStats stats) {
        AudioStats totals = stats.getTotalAudioStats();
        assertTrue(totals.getPacketsSent() > 0);
        // 48 kHz for 10 ms is 480 samples, at 2 bytes each that is 960 bytes, so bytes sent must
        // be exactly 960 times packets sent.
        assertEquals(totals.getPacketsSent() * 960, totals.getBytesSent());
        assertEquals(450L, (long) totals.getRoundTripTime());
    }

    @Test
    public void webrtcFarEndsQualityDropAndReturnReachTheCall() throws Exception {
        gateway.farEnds().webrtc("bob", FarEnds.Behaviour.ANSWERS);
        WebrtcCall call = BrarotroRTC.getInstance().callWebrtc(new CallWebrtcRequest(gateway.token("alice"), context, "bob",
                recorder(WebrtcCallEventListener.class)), WebrtcCallOptions.builder().build());
        awaitCallback("onEstablished");
        call.setRemoteNetworkQualityEventListener(recorder(RemoteNetworkQualityEventListener.class));

        assertTrue(gateway.network().participantNetworkQuality(call.id(), "bob", NetworkQuality.POOR.getScore()));
        // The type witness lets the result be read as a RemoteNetworkQualityChangedEvent straight
        // away.
        assertEquals(NetworkQuality.POOR, this.<RemoteNetworkQualityChangedEvent>awaitCallback("onRemoteNetworkQualityChanged").getNetworkQuality());
        gateway.network().participantDisconnected(call.id(), "bob");
        // Disconnect and reconnect pushed by the gateway for bob arrive as the remote callbacks,
        // in that order.
        awaitCallback("onRemoteDisconnected");
        gateway.network().participantReconnected(call.id(), "bob");
        awaitCallback("onRemoteReconnected");
    }

    @Test
    public void roomParticipantsQualityDropAndReturnReachTheRoom() throws Exception {
        gateway.rooms().join("lobby", "bob");
        RoomCall room = BrarotroRTC.getInstance().joinRoom(new RoomRequest(gateway.token("alice"), context,
                recorder(RoomCallEventListener.class), "lobby"));
        awaitCallback("onRoomJoined");
        room.setParticipantNetworkQualityEventListener(recorder(ParticipantNetworkQualityEventListener.class));

        // bob is already in lobby, so the quality event names him as a participant of alice's
        // room.
        gateway.network().participantNetworkQuality(room.id(), "bob", NetworkQuality.FAIR.getScore());
        ParticipantNetworkQualityChangedEvent quality = awaitCallback("onParticipantNetworkQualityChanged");
        assertEquals("bob", quality.getParticipant().getEndpoint().identifier());
        assertEquals(NetworkQuality.FAIR, quality.getNetworkQuality());
        gateway.network().participantDisconnected(room.id(), "bob");
        assertEquals("bob", this.<ParticipantDisconnectedEvent>awaitCallback("onParticipantDisconnected").getParticipant().getEndpoint().identifier());
        gateway.network().participantReconnected(room.id(), "bob");
        assertEquals("bob", this.<ParticipantReconnectedEvent>awaitCallback("onParticipantReconnected").getParticipant().getEndpoint().identifier());
    }

    @Test
    public void autoReconnectRecoversTheCallAndRefusesMediaMeanwhile() throws Exception {
        long start = System.currentTimeMillis();
        ApplicationCall call = establishedCall(true);
        // The SDK closes a connect still pending 5 s after the call's start, a reconnect too: drop after that check.
        Thread.sleep(Math.max(0, start + BrarotroGateway.CALL_CONNECT_TIMEOUT + 500 - System.currentTimeMillis()));
        // Refusing reconnects holds the call in its reconnecting state long enough to try muting.
        gateway.network().refuseReconnects(true);

        gateway.network().drop("alice");

        assertEquals("reconnecting", listener.next());
        // While reconnecting, muting throws ActionFailedException; after the reconnect the same
        // call succeeds.
        assertThrows(ActionFailedException.class, () -> call.mute(true));
        gateway.network().refuseReconnects(false);
        assertEquals("reconnected", listener.next());
        // The SDK reconnects the same call by id with a reconnect_application_call message.
        JSONObject reconnect = awaitMessage("alice", "reconnect_application_call");
        assertEquals(call.id(), reconnect.getString("callId"));
        assertEquals(CallStatus.ESTABLISHED, call.status());
        call.mute(true);
        assertTrue(call.muted());
    }

    @Test
    public void reconnectToTheSameConferenceTellsNoRoleChangeWhereNoneWas() throws Exception {
        long start = System.currentTimeMillis();
        ApplicationCall call = establishedCall(true);
        // Moves the call's events to the proxy so conference and role callbacks land in the
        // callbacks queue.
        call.setEventListener(recorder(ApplicationCallEventListener.class));
        gateway.rooms().join("conference-1", "bob");
        // Moves the call into conference-1, where bob already is, before the roles are set.
        gateway.rooms().enter(call.id(), "conference-1");
        awaitCallback("onConferenceJoined");
        gateway.rooms().role("conference-1", "alice", "DEFAULT");
        awaitCallback("onRoleChanged");
        gateway.rooms().role("conference-1", "bob", "MONITOR");
        awaitCallback("onParticipantRoleChanged");
        // Drops only after the connect-timeout window, as in the test above.
        Thread.sleep(Math.max(0, start + BrarotroGateway.CALL_CONNECT_TIMEOUT + 500 - System.currentTimeMillis()));

        gateway.network().drop("alice");

        awaitCallback("onReconnecting");
        List<String> replayed = new ArrayList<>();
        // Collects callback names after onReconnecting until onReconnected arrives or a poll times
        // out.
        for (Object[] callback; !replayed.contains("onReconnected") && (callback = callbacks.poll(TIMEOUT, TimeUnit.MILLISECONDS)) != null; ) {
            replayed.add((String) callback[0]);
        }
        // Only onParticipantStoppedTalking may come before onReconnected: no role change is told
        // again after the reconnect.
        assertEquals(List.of("onParticipantStoppedTalking", "onReconnected"), replayed);
    }

    @Test
    public void withoutAutoReconnectTheDropEndsTheCall() throws Exception {
        establishedCall(false);

        gateway.network().drop("alice");

        // Without auto-reconnect the drop ends the call with NETWORK_ERROR.
        assertEquals("hangup NETWORK_ERROR", listener.next());
    }

    @Test
    public void logLinesAtTheGatewaysLevelAreUploaded() throws Exception {
        // The level is set at the gateway; the uploads contain INFO lines at INFO and none at
        // WARN.
        gateway.network().setLogLevel("INFO");
        assertTrue(uploadedLevels(establishedCall(false)).contains("INFO"));

        gateway.network().setLogLevel("WARN");
        assertFalse(uploadedLevels(establishedCall(false)).contains("INFO"));
    }

    @Test
    public void linesLoggedWhileAnUploadAwaitsItsReplyGoInTheNext() throws Exception {
        gateway.network().setLogLevel("INFO");
        // Keeps the first upload's reply pending, so lines logged during the second call are
        // logged while it waits.
        gateway.network().holdLogReplies(true);
        ApplicationCall first = establishedCall(false);
        first.hangup();
        assertEquals("hangup NORMAL_HANGUP", listener.next());
        assertNotNull("no log upload", gateway.awaitRequest("/webrtc/1/log", TIMEOUT));

        ApplicationCall second = establishedCall(false);
        // Lines stamped before this moment were logged while the first upload still awaited its
        // reply.
        long released = System.currentTimeMillis();
        gateway.network().holdLogReplies(false);
        // The SDK takes the first upload's reply well within this, before the second call ends.
        Thread.sleep(1000);
        boolean loggedBeforeTheReply = false;
        for (JSONObject line : uploadedLines(second)) {
            // Is true if any line of the second upload was logged before the reply was released.
            loggedBeforeTheReply |= line.getLong("timestamp") < released;
        }
        assertTrue("the lines logged while the first upload awaited its reply were lost", loggedBeforeTheReply);
    }

    private Set<String> uploadedLevels(ApplicationCall call) throws Exception {
        Set<String> levels = new HashSet<>();
        for (JSONObject line : uploadedLines(call)) {
            // A line's level is in its event field.
            levels.add(line.getString("event"));
        }
        return levels;
    }

    /**
     * Hangs up and returns the message log lines uploaded with the call's id. The SDK keeps the lines of an upload that
     * failed (an earlier test's stand-in closed before it) for the next one: those carry their own call's id.
     */
    private List<JSONObject> uploadedLines(ApplicationCall call) throws Exception {
        call.hangup();
        assertEquals("hangup NORMAL_HANGUP", listener.next());
        GatewayStandIn.Request upload = gateway.awaitRequest("/webrtc/1/log", TIMEOUT);
        assertNotNull("no log upload", upload);
        JSONArray events = upload.json().getJSONArray("logEvents");
        List<JSONObject> lines = new ArrayList<>();
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            // optString gives an empty string for a missing callId, so lines of other calls or
            // with no call are skipped.
            if (event.getJSONObject("data").has("message") && call.id().equals(event.optString("callId"))) {
                lines.add(event);
            }
        }
        return lines;
    }

    private static class NetworkListener extends RecordingListener {
        final BlockingQueue<NetworkQualityChangedEvent> qualities = new LinkedBlockingQueue<>();
        /**
         * Volatile because the hangup callback may set it on a thread other than the test's.
         */
        volatile CallHangupEvent hangup;

        @Override
        public void onHangup(CallHangupEvent event) {
            // Stored before the base class queues "hangup ...", so once next() returns that string
            // the field is already set.
            hangup = event;
            super.onHangup(event);
        }

        @Override
        public void onReconnecting(ReconnectingEvent event) {
            events.add("reconnecting");
        }

        @Override
        public void onReconnected(ReconnectedEvent event) {
            events.add("reconnected");
        }
    }
}
