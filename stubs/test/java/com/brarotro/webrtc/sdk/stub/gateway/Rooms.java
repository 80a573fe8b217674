// Stand-in for the platform's rooms (application conferences by name) and its dialogs: it keeps each room's
// participants, both the connected members (SDK calls) and the participants it plays itself, and tells every
// connected member what happens in the room.
package com.brarotro.webrtc.sdk.stub.gateway;

import static com.brarotro.webrtc.sdk.stub.gateway.GatewayStandIn.obj;
import static com.brarotro.webrtc.sdk.stub.gateway.GatewayStandIn.put;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class Rooms {

    private final GatewayStandIn gateway;
    /** Room name -> its participants by identity, in the order they joined. */
    private final Map<String, Map<String, JSONObject>> rooms = new HashMap<>();
    /** callId of a connected member -> the room it is in. */
    private final Map<String, String> members = new HashMap<>();
    /** Room name -> the recording type of a recorded room. */
    private final Map<String, String> recordings = new HashMap<>();

    Rooms(GatewayStandIn gateway) {
        this.gateway = gateway;
    }

    // ---- participants: the ones the stand-in plays, and (media, talking, role) the connected members ----

    /** A participant played by the stand-in joins the room (JOINING, then JOINED); returns its callId. */
    public synchronized String join(String room, String identity) {
        JSONObject p = participant(identity, UUID.randomUUID().toString(), "JOINING");
        rooms.computeIfAbsent(room, k -> new LinkedHashMap<>()).put(identity, p);
        sendFrom(room, identity, obj("event", "participant_joining", "participant", copy(p)));
        put(p, "state", "JOINED");
        sendFrom(room, identity, obj("event", "participant_joined", "participant", copy(p)));
        return p.optString("callId");
    }

    /** A participant leaves the room; the others are told. */
    public synchronized void leave(String room, String identity) {
        Map<String, JSONObject> participants = rooms.getOrDefault(room, Map.of());
        JSONObject p = participants.get(identity);
        if (p != null) {
            sendFrom(room, identity, obj("event", "participant_left", "participant", copy(p)));
            participants.remove(identity);
            members.remove(p.optString("callId"));
        }
    }

    /** The room's participants as the members are told of them. */
    public synchronized List<JSONObject> participants(String room) {
        List<JSONObject> list = new ArrayList<>();
        rooms.getOrDefault(room, Map.of()).values().forEach(p -> list.add(copy(p)));
        return list;
    }

    /** Sends the event, with the participant's endpoint, to every connected member of the room but the participant. */
    public synchronized void sendFrom(String room, String identity, JSONObject event) {
        JSONObject p = rooms.getOrDefault(room, Map.of()).get(identity);
        for (JSONObject other : rooms.getOrDefault(room, Map.of()).values()) {
            GatewayStandIn.Call member = member(other);
            if (p != null && member != null && other != p) {
                gateway.send(member.identity, put(put(copy(event), "callId", member.callId), "endpoint", p.opt("endpoint")));
            }
        }
    }

    /** The participant's media change (null: unchanged): participant_media_changed to the others. */
    public synchronized void media(String room, String identity, Boolean muted, Boolean deaf, Boolean blind) {
        JSONObject p = rooms.getOrDefault(room, Map.of()).get(identity);
        if (p != null) {
            JSONObject change = obj("audio", obj("muted", muted, "deaf", deaf), "video", obj("blind", blind));
            for (String kind : List.of("audio", "video")) {
                JSONObject from = change.optJSONObject(kind);
                from.keys().forEachRemaining(key -> put(p.optJSONObject("media").optJSONObject(kind), key, from.opt(key)));
            }
            sendFrom(room, identity, obj("event", "participant_media_changed", "media", change));
        }
    }

    /** The participant starts or stops talking: (participant_)started/stopped_talking to itself and the others. */
    public synchronized void talking(String room, String identity, boolean talking) {
        String event = talking ? "started_talking" : "stopped_talking";
        tell(room, identity, obj("event", event));
        sendFrom(room, identity, obj("event", "participant_" + event));
    }

    /** The participant gets a new role (DEFAULT, MONITOR, LISTENER, AUDITOR): role_changed to itself, participant_role_changed to the others. */
    public synchronized void role(String room, String identity, String type) {
        JSONObject p = rooms.getOrDefault(room, Map.of()).get(identity);
        if (p != null) {
            put(p, "role", obj("type", type));
            tell(room, identity, obj("event", "role_changed", "role", obj("type", type)));
            sendFrom(room, identity, obj("event", "participant_role_changed", "participant", copy(p)));
        }
    }

    /** The endpoint of the participant in the room of the connected member's call, or null. */
    synchronized JSONObject endpoint(String callId, String identity) {
        JSONObject p = rooms.getOrDefault(members.get(callId), Map.of()).get(identity);
        return p == null ? null : p.optJSONObject("endpoint");
    }

    // ---- application calls moved by the platform ----

    /** Moves a connected call into the room: joined_application_conference to it, JOINING/JOINED to the others. */
    public synchronized void enter(String callId, String room) {
        GatewayStandIn.Call call = gateway.call(callId);
        JSONObject p = participant(call.identity, callId, "JOINING");
        Map<String, JSONObject> participants = rooms.computeIfAbsent(room, k -> new LinkedHashMap<>());
        participants.put(call.identity, p);
        members.put(callId, room);
        sendFrom(room, call.identity, obj("event", "participant_joining", "participant", copy(p)));
        put(p, "state", "JOINED");
        gateway.send(call.identity, obj("event", "joined_application_conference", "callId", callId, "id", room, "name", room,
                "participants", new JSONArray(participants(room)), "recordingType", recordings.getOrDefault(room, "UNDEFINED")));
        sendFrom(room, call.identity, obj("event", "participant_joined", "participant", copy(p)));
    }

    /** A room join asked by the call itself; with a recording type other than UNDEFINED the room's recording starts. */
    synchronized void enter(String callId, String room, String recordingOptions) {
        enter(callId, room);
        String type = recordingOptions.isEmpty() ? "UNDEFINED" : GatewayStandIn.json(recordingOptions).optString("recordingType");
        if (!"UNDEFINED".equals(type) && recordings.putIfAbsent(room, type) == null) {
            for (JSONObject p : rooms.get(room).values()) {
                if (member(p) != null) {
                    gateway.send(member(p).identity, obj("event", "conference_recording_started", "callId", p.optString("callId"),
                            "recordingType", type));
                }
            }
        }
    }

    /** The conferenceState of a reconnecting member's call_reconnected: the room it is in, or null. */
    synchronized JSONObject state(String callId) {
        String room = members.get(callId);
        return room == null ? null : obj("id", room, "name", room, "participants", new JSONArray(participants(room)),
                "recordingType", recordings.getOrDefault(room, "UNDEFINED"));
    }

    /** Moves a connected call out of its room: left_application_conference to it, participant_left to the others. */
    public synchronized void exit(String callId) {
        GatewayStandIn.Call call = gateway.call(callId);
        if (members.containsKey(callId)) {
            left(callId);
            gateway.send(call.identity, obj("event", "left_application_conference", "callId", callId, "status", normal()));
        }
    }

    /** The call has ended: it leaves its room, if any, and the others are told. */
    synchronized void left(String callId) {
        String room = members.get(callId);
        if (room != null) {
            leave(room, gateway.call(callId).identity);
        }
    }

    /** Moves a connected call into a dialog with a participant the stand-in plays: dialog_established. */
    public synchronized void dialog(String callId, String withIdentity) {
        GatewayStandIn.Call call = gateway.call(callId);
        gateway.send(call.identity, obj("event", "dialog_established", "callId", callId, "id", UUID.randomUUID().toString(),
                "participants", new JSONArray(List.of(participant(call.identity, callId, "JOINED"),
                        participant(withIdentity, UUID.randomUUID().toString(), "JOINED")))));
    }

    /** Ends the call's dialog: dialog_finished. */
    public void endDialog(String callId) {
        gateway.send(gateway.call(callId).identity, obj("event", "dialog_finished", "callId", callId, "status", normal()));
    }

    /** Sends message_received to the call, as the application does through the platform. */
    public void message(String callId, String text) {
        gateway.send(gateway.call(callId).identity, obj("event", "message_received", "callId", callId, "message", text));
    }

    // ---- helpers ----

    private GatewayStandIn.Call member(JSONObject participant) {
        String callId = participant.optString("callId");
        return members.containsKey(callId) ? gateway.call(callId) : null;
    }

    /** Sends the event to the participant itself, if it is a connected member. */
    private void tell(String room, String identity, JSONObject event) {
        GatewayStandIn.Call member = member(rooms.getOrDefault(room, Map.of()).getOrDefault(identity, new JSONObject()));
        if (member != null) {
            gateway.send(identity, put(event, "callId", member.callId));
        }
    }

    private static JSONObject participant(String identity, String callId, String state) {
        return GatewayStandIn.participant(state, callId, obj("type", "WEBRTC", "identity", identity));
    }

    private static JSONObject normal() {
        return obj("id", 10000, "name", "NORMAL_HANGUP", "description", "The call ended due to a hangup initiated by the caller, callee, or API.");
    }

    private static JSONObject copy(JSONObject o) {
        return GatewayStandIn.json(o.toString());
    }
}
