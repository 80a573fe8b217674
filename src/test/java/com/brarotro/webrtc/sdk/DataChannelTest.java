package com.brarotro.webrtc.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brarotro.webrtc.sdk.api.BrarotroRTC;
import com.brarotro.webrtc.sdk.api.call.ApplicationCall;
import com.brarotro.webrtc.sdk.api.call.DataChannel;
import com.brarotro.webrtc.sdk.api.call.RoomCall;
import com.brarotro.webrtc.sdk.api.call.WebrtcCall;
import com.brarotro.webrtc.sdk.api.event.datachannel.BroadcastTextReceivedEvent;
import com.brarotro.webrtc.sdk.api.event.datachannel.TextDeliveredEvent;
import com.brarotro.webrtc.sdk.api.event.datachannel.TextReceivedEvent;
import com.brarotro.webrtc.sdk.api.event.listener.DataChannelEventListener;
import com.brarotro.webrtc.sdk.api.event.listener.RoomCallEventListener;
import com.brarotro.webrtc.sdk.api.event.listener.SendTextListener;
import com.brarotro.webrtc.sdk.api.model.ErrorCode;
import com.brarotro.webrtc.sdk.api.model.endpoint.Endpoint;
import com.brarotro.webrtc.sdk.api.model.endpoint.WebrtcEndpoint;
import com.brarotro.webrtc.sdk.api.options.ApplicationCallOptions;
import com.brarotro.webrtc.sdk.api.options.RoomCallOptions;
import com.brarotro.webrtc.sdk.api.options.WebrtcCallOptions;
import com.brarotro.webrtc.sdk.api.request.CallWebrtcRequest;
import com.brarotro.webrtc.sdk.api.request.RoomRequest;
import com.brarotro.webrtc.sdk.stub.gateway.FarEnds;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class DataChannelTest extends GatewayTest {

    /** Records send results and data-channel events in order, as "name detail". */
    private static class Texts implements DataChannelEventListener, SendTextListener {
        /**
         * An unbounded thread-safe queue: the test thread polls it with a timeout while callbacks
         * may add to it from elsewhere.
         */
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        @Override
        public void onSendSuccess(String id) {
            events.add("sent " + id);
        }

        @Override
        public void onSendFailure(ErrorCode errorCode) {
            // Yields strings such as "failed MEDIA_ERROR: Data channel not available.", which the
            // tests compare whole.
            events.add("failed " + errorCode.getName() + ": " + errorCode.getDescription());
        }

        @Override
        public void onTextDelivered(TextDeliveredEvent event) {
            assertNotNull(event.getDate());
            // Yields, for example, "delivered 7 true" for a text whose id is "7".
            events.add("delivered " + event.getId() + " " + event.isDelivered());
        }

        @Override
        public void onTextReceived(TextReceivedEvent event) {
            assertNotNull(event.getDate());
            // The from identifier names the sender; a direct text gets " whispered", as in
            // "received psst from bob whispered".
            events.add("received " + event.getText() + " from " + event.getFrom().identifier() + (event.isDirect() ? " whispered" : ""));
        }

        @Override
        public void onBroadcastTextReceived(BroadcastTextReceivedEvent event) {
            assertNotNull(event.getDate());
            events.add("announced " + event.getText());
        }

        String next() throws InterruptedException {
            // Waits at most TIMEOUT (10 s), and fails the test instead of returning null.
            String event = events.poll(TIMEOUT, TimeUnit.MILLISECONDS);
            assertNotNull("no data-channel event arrived", event);
            return event;
        }

        /** Sends and sees it succeed and be delivered (the report may come back before the success). */
        void sendAndDeliver(DataChannel channel, String text, Endpoint to) throws InterruptedException {
            channel.send(text, to, this);
            // Both results are awaited because the delivery report may come back before or after
            // the send success.
            String[] two = {next(), next()};
            // Sorting puts "delivered ..." before "sent ..." since 'd' < 's'. For id 7, ["sent 7",
            // "delivered 7 true"] becomes ["delivered 7 true", "sent 7"].
            Arrays.sort(two);
            // Rewriting "sent 7" to "delivered 7 true" must equal the first entry: same id,
            // delivered true. A "failed ..." entry sorts first and breaks the equality.
            assertEquals(two[1].replace("sent ", "delivered ") + " true", two[0]);
        }
    }

    /**
     * JUnit makes a new test instance per method, so each test starts with an empty queue.
     */
    private final Texts texts = new Texts();
    /**
     * Filled by the recorder proxy with {callback name, event}; awaitRoomEvent reads it without
     * removing anything.
     */
    private final BlockingQueue<Object[]> roomEvents = new LinkedBlockingQueue<>();

    /** Alice joins the room with a data channel, and is in its text room. */
    private RoomCall joinRoom() throws Exception {
        RoomCall room = BrarotroRTC.getInstance().joinRoom(
                new RoomRequest(gateway.token("alice"), context, recorder(RoomCallEventListener.class, roomEvents), "lobby"),
                RoomCallOptions.builder().dataChannel(true).build());
        room.dataChannel().setEventListener(texts);
        // Sends before alice is in the text room would have nowhere to go, so every test waits for
        // this first.
        await("alice in the text room", () -> gateway.textRooms().members(room.id()).contains("alice"));
        return room;
    }

    /** The identity joins the conference and, if asked, its text room. */
    private void participant(RoomCall room, String identity, boolean textRoom) throws Exception {
        gateway.rooms().join("lobby", identity);
        await(identity + " in the room", () -> room.participants().stream().anyMatch(p -> p.getEndpoint().identifier().equals(identity)));
        // With textRoom false the identity is in the conference but not its text room. The last
        // test relies on this to get "Recipient's data channel not available."
        if (textRoom) {
            gateway.textRooms().join(room.id(), identity);
        }
    }

    private void awaitRoomEvent(String name) throws InterruptedException {
        // Matches an event anywhere in the queue and never removes it, so one event can satisfy
        // several waits.
        await(name, () -> roomEvents.stream().anyMatch(event -> event[0].equals(name)));
    }

    @Test
    public void roomTextIsSentReceivedWhisperedAndAnnounced() throws Exception {
        RoomCall room = joinRoom();
        // An application media line in the setup_ack SDP shows the data channel was negotiated for
        // the room.
        assertTrue(awaitMessage("alice", "setup_ack").getJSONObject("description").getString("sdp").contains("m=application"));
        participant(room, "bob", true);

        // A null recipient sends to the whole text room.
        texts.sendAndDeliver(room.dataChannel(), "hello", null);
        await("bob's text", () -> gateway.textRooms().received(room.id(), "bob").size() == 1);
        JSONObject toBob = gateway.textRooms().received(room.id(), "bob").get(0);
        // Joins from, text and the presence of a whisper key into one string; a room-wide text
        // carries no whisper key.
        assertEquals("alice hello false", toBob.getString("from") + " " + toBob.getString("text") + " " + toBob.has("whisper"));

        // The room's echo of alice's own text came before these and is dropped.
        gateway.textRooms().send(room.id(), "bob", null, "hi all");
        assertEquals("received hi all from bob", texts.next());
        gateway.textRooms().send(room.id(), "bob", "alice", "psst");
        assertEquals("received psst from bob whispered", texts.next());
        gateway.textRooms().announce(room.id(), "closing soon");
        assertEquals("announced closing soon", texts.next());

        texts.sendAndDeliver(room.dataChannel(), "just you", new WebrtcEndpoint("bob"));
        await("bob's whisper", () -> gateway.textRooms().received(room.id(), "bob").size() == 2);
        // The endpoint given above makes the second text a whisper, which bob's copy marks true.
        assertTrue(gateway.textRooms().received(room.id(), "bob").get(1).getBoolean("whisper"));
    }

    @Test
    public void webrtcCallTextIsSentAndReceived() throws Exception {
        gateway.farEnds().webrtc("bob", FarEnds.Behaviour.ANSWERS);
        WebrtcCall call = BrarotroRTC.getInstance().callWebrtc(new CallWebrtcRequest(gateway.token("alice"), context, "bob", null),
                WebrtcCallOptions.builder().dataChannel(true).build());
        call.dataChannel().setEventListener(texts);
        // The call's id names its text room, just as the room id does for rooms.
        await("alice in the text room", () -> gateway.textRooms().members(call.id()).contains("alice"));

        texts.sendAndDeliver(call.dataChannel(), "hello", null);
        await("bob's text", () -> gateway.textRooms().received(call.id(), "bob").size() == 1);
        gateway.textRooms().send(call.id(), "bob", null, "hi alice");
        assertEquals("received hi alice from bob", texts.next());
    }

    @Test
    public void aTextRoomMemberNotYetInTheConferenceIsNamedAndThenReachable() throws Exception {
        RoomCall room = joinRoom();
        // bob is in the text room only, not the conference, yet his text still arrives named as
        // from bob.
        gateway.textRooms().join(room.id(), "bob");
        gateway.textRooms().send(room.id(), "bob", null, "early");
        assertEquals("received early from bob", texts.next());

        gateway.rooms().join("lobby", "bob");
        // Once bob has joined the conference, a whisper addressed to him can succeed.
        awaitRoomEvent("onParticipantJoined");
        texts.sendAndDeliver(room.dataChannel(), "psst", new WebrtcEndpoint("bob"));
        gateway.textRooms().send(room.id(), "bob", null, "hi");
        assertEquals("received hi from bob", texts.next());
    }

    @Test
    public void sendsLeaveNoTimerThreadAndTextAfterLeavingFails() throws Exception {
        RoomCall room = joinRoom();
        // Snapshots the Timer- threads before the sends. The wait below passes once every live
        // Timer- thread is one of these, i.e. any the sends started have ended.
        Set<Thread> before = threads("Timer-");
        texts.sendAndDeliver(room.dataChannel(), "one", null);
        texts.sendAndDeliver(room.dataChannel(), "two", null);
        await("the sends' timer threads end", () -> before.containsAll(threads("Timer-")));

        room.leave();
        awaitRoomEvent("onRoomLeft");
        // Sending to the room after leaving fails instead of queuing.
        room.dataChannel().send("late", texts);
        assertEquals("failed MEDIA_ERROR: Data channel not available.", texts.next());
    }

    @Test
    public void textIsRefusedOutsideAConferenceAndToWhoIsNotInTheTextRoom() throws Exception {
        // The threads named data-channel-thread before the call are subtracted from those after,
        // leaving exactly one started by this call's data channel.
        Set<Thread> before = threads("data-channel-thread");
        ApplicationCall call = establishedCall(new RecordingListener(), ApplicationCallOptions.builder().dataChannel(true).build());
        Set<Thread> started = threads("data-channel-thread");
        started.removeAll(before);
        assertEquals(1, started.size());
        call.dataChannel().send("hello", texts);
        // An application call that is not in a conference or dialog refuses text.
        assertEquals("failed MEDIA_ERROR: Not in conference or dialog.", texts.next());
        call.hangup();
        // The call ended before any text room join: its data channel's thread ends all the same.
        for (Thread thread : started) {
            // Waits up to TIMEOUT for each thread to end before checking it is no longer alive.
            thread.join(TIMEOUT);
            assertFalse(thread.isAlive());
        }

        RoomCall room = joinRoom();
        participant(room, "carol", false);
        // carol is in the conference but not the text room, while dave below is in neither; each
        // gives a different failure.
        room.dataChannel().send("psst", new WebrtcEndpoint("carol"), texts);
        assertEquals("failed MEDIA_ERROR: Recipient's data channel not available.", texts.next());
        room.dataChannel().send("psst", new WebrtcEndpoint("dave"), texts);
        assertEquals("failed MEDIA_ERROR: Recipient not found.", texts.next());
    }
}
