/*
 * Exercises room and in-call conference features against the test gateway, which the tests drive
 * through gateway.rooms() to make participants join, leave, talk and change media or role, and to
 * move a call between dialogs and conferences. Every listener the test creates is a recorder
 * feeding one shared queue, so next() reads callbacks in the order they fired across listeners and
 * checks each one by name. Tests must therefore consume every callback they cause, in order,
 * including ones they do not inspect, or the following next() sees the wrong name. All calls are
 * made as "alice", so "alice" is the local side throughout.
 */
package com.brarotro.webrtc.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.brarotro.webrtc.sdk.api.BrarotroRTC;
import com.brarotro.webrtc.sdk.api.call.ApplicationCall;
import com.brarotro.webrtc.sdk.api.call.RoomCall;
import com.brarotro.webrtc.sdk.api.event.call.ConferenceJoinedEvent;
import com.brarotro.webrtc.sdk.api.event.call.DialogJoinedEvent;
import com.brarotro.webrtc.sdk.api.event.call.MessageReceivedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ParticipantJoiningEvent;
import com.brarotro.webrtc.sdk.api.event.call.ParticipantLeftEvent;
import com.brarotro.webrtc.sdk.api.event.call.ParticipantRoleChangedEvent;
import com.brarotro.webrtc.sdk.api.event.call.RoleChangedEvent;
import com.brarotro.webrtc.sdk.api.event.call.RoomJoinedEvent;
import com.brarotro.webrtc.sdk.api.event.call.RoomRecordingStartedEvent;
import com.brarotro.webrtc.sdk.api.event.listener.ApplicationCallEventListener;
import com.brarotro.webrtc.sdk.api.event.listener.RoomCallEventListener;
import com.brarotro.webrtc.sdk.api.exception.ActionFailedException;
import com.brarotro.webrtc.sdk.api.exception.InvalidDestinationException;
import com.brarotro.webrtc.sdk.api.model.participant.Participant;
import com.brarotro.webrtc.sdk.api.model.role.RoleType;
import com.brarotro.webrtc.sdk.api.options.ApplicationCallOptions;
import com.brarotro.webrtc.sdk.api.options.RecordingOptions;
import com.brarotro.webrtc.sdk.api.options.RecordingType;
import com.brarotro.webrtc.sdk.api.options.RoomCallOptions;
import com.brarotro.webrtc.sdk.api.request.CallApplicationRequest;
import com.brarotro.webrtc.sdk.api.request.RoomRequest;
import com.brarotro.webrtc.sdk.stub.gateway.Rooms;

import org.junit.Test;

import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class RoomTest extends GatewayTest {

    /**
     * Each entry holds a callback name at index 0 and its event at index 1; JUnit makes a new
     * instance per test, so tests never see each other's callbacks.
     */
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();

    /** A listener of this type that records each callback, in order, as its name and event. */
    private <T> T listener(Class<T> type) {
        return recorder(type, events);
    }

    /** The next callback, which must be the one named; returns its event. */
    @SuppressWarnings("unchecked")
    private <T> T next(String name) throws InterruptedException {
        // Waits at most TIMEOUT milliseconds; a missing callback fails with its name instead of
        // blocking.
        Object[] event = events.poll(TIMEOUT, TimeUnit.MILLISECONDS);
        assertNotNull("no " + name + " arrived", event);
        assertEquals(name, event[0]);
        // The cast is unchecked, so asking for the wrong event type fails only where the caller
        // uses the result, with a ClassCastException.
        return (T) event[1];
    }

    private static Set<String> identities(List<Participant> participants) {
        // A set, so participant order and repeats do not matter to the comparisons.
        return participants.stream().map(p -> p.getEndpoint().identifier()).collect(Collectors.toSet());
    }

    private RoomCall joinRoom(String name, RoomCallOptions options) throws Exception {
        // Joins as "alice" with a fresh recorder on the shared queue.
        return BrarotroRTC.getInstance().joinRoom(new RoomRequest(gateway.token("alice"), context, listener(RoomCallEventListener.class), name), options);
    }

    private ApplicationCall establishedCall() throws Exception {
        ApplicationCall call = BrarotroRTC.getInstance().callApplication(new CallApplicationRequest(gateway.token("alice"), context,
                "conference-app", listener(ApplicationCallEventListener.class)), ApplicationCallOptions.builder().build());
        // Consumed here so that tests using the call start their next() reads at the callbacks
        // they cause.
        next("onRinging");
        next("onEstablished");
        return call;
    }

    @Test
    public void roomJoinListsParticipantsAndTellsWhoJoinsAndLeaves() throws Exception {
        Rooms rooms = gateway.rooms();
        // "bob" is in the room before "alice" arrives, so the joined event already lists both.
        rooms.join("room-1", "bob");

        RoomCall room = joinRoom("room-1", RoomCallOptions.builder().build());

        RoomJoinedEvent joined = next("onRoomJoined");
        assertEquals("room-1", joined.getName());
        assertEquals(Set.of("bob", "alice"), identities(joined.getParticipants()));
        assertEquals(Set.of("bob", "alice"), identities(room.participants()));

        rooms.join("room-1", "carol");
        // A newcomer produces joining and then joined callbacks, and both are consumed in that
        // order.
        assertEquals("carol", this.<ParticipantJoiningEvent>next("onParticipantJoining").getParticipant().getEndpoint().identifier());
        next("onParticipantJoined");
        assertEquals(Set.of("bob", "alice", "carol"), identities(room.participants()));

        rooms.leave("room-1", "carol");
        assertEquals("carol", this.<ParticipantLeftEvent>next("onParticipantLeft").getParticipant().getEndpoint().identifier());
        assertEquals(Set.of("bob", "alice"), identities(room.participants()));

        room.leave();
        next("onRoomLeft");
        // Leaving the room reaches the gateway as a hangup message from "alice".
        awaitMessage("alice", "hangup");
    }

    @Test
    public void roomNameShorterThanThreeCharactersIsRefused() throws Exception {
        // "r1" is two characters long; the empty received list shows that the name is refused
        // before anything reaches the gateway.
        assertThrows(InvalidDestinationException.class, () -> joinRoom("r1", RoomCallOptions.builder().build()));
        assertTrue(gateway.received("alice").isEmpty());
    }

    @Test
    public void roomTellsWhoTalksAndTheParticipantsMedia() throws Exception {
        Rooms rooms = gateway.rooms();
        rooms.join("room-1", "bob");
        joinRoom("room-1", RoomCallOptions.builder().build());
        next("onRoomJoined");

        // The three values set muted, deaf and blinded in that order, and null leaves one
        // unchanged: (true, null, null) gives only muted, (false, true, true) gives unmuted, deaf
        // and blinded, and (null, false, false) gives undeaf and unblinded.
        rooms.media("room-1", "bob", true, null, null);
        next("onParticipantMuted");
        rooms.media("room-1", "bob", false, true, true);
        next("onParticipantUnmuted");
        next("onParticipantDeaf");
        next("onParticipantBlinded");
        rooms.media("room-1", "bob", null, false, false);
        next("onParticipantUndeaf");
        next("onParticipantUnblinded");

        rooms.talking("room-1", "bob", true);
        next("onParticipantStartedTalking");
        rooms.talking("room-1", "bob", false);
        next("onParticipantStoppedTalking");
        // Talking by "alice", the local side, arrives as the call's own started and stopped
        // talking callbacks, not as the participant ones.
        rooms.talking("room-1", "alice", true);
        next("onStartedTalking");
        rooms.talking("room-1", "alice", false);
        next("onStoppedTalking");
    }

    @Test
    public void listenerRoleMutesTheCallAndForbidsMediaUntilItIsLifted() throws Exception {
        ApplicationCall call = establishedCall();
        Rooms rooms = gateway.rooms();
        // Puts the established call into conference-1 on the gateway, so role and participant
        // changes there reach this call.
        rooms.enter(call.id(), "conference-1");
        next("onConferenceJoined");

        rooms.role("conference-1", "alice", "LISTENER");
        assertEquals(RoleType.LISTENER, this.<RoleChangedEvent>next("onRoleChanged").getRole().getType());
        // Under the LISTENER role the call is muted locally and the mute is sent out; unmuting or
        // adding camera video then throws until the role changes.
        assertTrue(call.muted());
        assertTrue(awaitMessage("alice", "mute").getBoolean("muted"));
        assertThrows(ActionFailedException.class, () -> call.mute(false));
        assertThrows(ActionFailedException.class, () -> call.cameraVideo(true));

        rooms.role("conference-1", "alice", "DEFAULT");
        next("onRoleChanged");
        // Once DEFAULT is back, the same actions go through: the mute message now carries false,
        // and camera video is added.
        call.mute(false);
        assertFalse(awaitMessage("alice", "mute").getBoolean("muted"));
        call.cameraVideo(true);
        next("onCameraVideoAdded");

        rooms.join("conference-1", "bob");
        next("onParticipantJoining");
        next("onParticipantJoined");
        rooms.role("conference-1", "bob", "MONITOR");
        // A role change for another participant arrives as onParticipantRoleChanged, with the new
        // role on the participant.
        Participant bob = this.<ParticipantRoleChangedEvent>next("onParticipantRoleChanged").getParticipant();
        assertEquals(RoleType.MONITOR, bob.getRole().getType());
    }

    @Test
    public void applicationCallFollowsDialogAndConferenceMovesAndServerMessages() throws Exception {
        ApplicationCall call = establishedCall();
        Rooms rooms = gateway.rooms();

        // The gateway pairs the call with "bob" directly; ending the pairing gives onDialogLeft.
        rooms.dialog(call.id(), "bob");
        assertEquals("bob", this.<DialogJoinedEvent>next("onDialogJoined").getRemote().getEndpoint().identifier());
        rooms.endDialog(call.id());
        next("onDialogLeft");

        rooms.join("conference-1", "bob");
        rooms.enter(call.id(), "conference-1");
        // "bob" joins before the call enters, so the joined event lists both sides.
        assertEquals(Set.of("bob", "alice"), identities(this.<ConferenceJoinedEvent>next("onConferenceJoined").getParticipants()));
        rooms.exit(call.id());
        next("onConferenceLeft");
        // Once the call leaves the conference it holds no participants.
        assertTrue(call.participants().isEmpty());

        rooms.message(call.id(), "hello");
        assertEquals("hello", this.<MessageReceivedEvent>next("onMessageReceived").getMessage());
    }

    @Test
    public void recordedRoomTellsThatItsRecordingStarted() throws Exception {
        // The recording options on the join are what make the gateway report a recording.
        joinRoom("room-1", RoomCallOptions.builder()
                .recordingOptions(RecordingOptions.builder().recordingType(RecordingType.AUDIO_VIDEO).build()).build());

        next("onRoomJoined");
        // The recording callback follows onRoomJoined and carries the requested type.
        assertEquals(RecordingType.AUDIO_VIDEO, this.<RoomRecordingStartedEvent>next("onRoomRecordingStarted").getRecordingType());
    }
}
