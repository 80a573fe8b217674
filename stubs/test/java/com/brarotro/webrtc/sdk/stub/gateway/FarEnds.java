// Stand-in for the far ends the platform reaches for a client: WebRTC users that no client connects, phone and Viber
// numbers (with their answering-machine detection), and the platform's call recording. A test declares each far end.
package com.brarotro.webrtc.sdk.stub.gateway;

import static com.brarotro.webrtc.sdk.stub.gateway.GatewayStandIn.json;
import static com.brarotro.webrtc.sdk.stub.gateway.GatewayStandIn.obj;
import static com.brarotro.webrtc.sdk.stub.gateway.GatewayStandIn.participant;
import static com.brarotro.webrtc.sdk.stub.gateway.GatewayStandIn.put;

import com.brarotro.webrtc.sdk.stub.gateway.GatewayStandIn.Call;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The far ends of calls that the gateway stand-in plays itself: declared by a test, acting on its request. */
public final class FarEnds {

    /** How a declared WebRTC far end meets a call; every one rings first. */
    public enum Behaviour {
        /** Answers at once. */
        ANSWERS,
        /** Plays early media, then answers when the test calls {@link #answer}. */
        EARLY_MEDIA,
        /** Declines: the caller gets hangup REJECTED. */
        DECLINES,
        /** Rings until the test calls {@link #answer} or someone hangs up. */
        NO_ANSWER
    }

    private final GatewayStandIn gateway;
    private final Map<String, Behaviour> identities = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> machineDetections = new ConcurrentHashMap<>();
    /** The far end's leg by the client's leg. */
    private final Map<Call, Call> farEnds = new ConcurrentHashMap<>();

    FarEnds(GatewayStandIn gateway) {
        this.gateway = gateway;
    }

    // ---- declarations ----

    /** Declares a WebRTC far end: calls to this identity (while no client connects it) meet this behaviour. */
    public void webrtc(String identity, Behaviour behaviour) {
        identities.put(identity, behaviour);
    }

    /** Machine detection on calls to this number finishes with this result and confidence rating. */
    public void machineDetection(String number, String result, Map<String, Double> confidence) {
        machineDetections.put(number, obj("event", "machine_detection_finished", "detectionResult", result,
                "confidenceRating", new JSONObject(confidence).toString()));
    }

    /** Machine detection on calls to this number fails with this reason. */
    public void machineDetectionFails(String number, String reason) {
        machineDetections.put(number, obj("event", "machine_detection_failed", "reason", reason));
    }

    // ---- on request ----

    /** The declared far end {@code from} calls the connected identity; returns the callId of the client's leg. */
    public String call(String from, String identity) {
        Call farEnd = new Call(UUID.randomUUID().toString(), from, "WEBRTC", "CALLING");
        Call leg = new Call(UUID.randomUUID().toString(), identity, "WEBRTC", "RINGING");
        link(leg, farEnd);
        gateway.send(identity, obj("event", "application_call", "callId", leg.callId, "transaction", UUID.randomUUID().toString(),
                "caller", obj("identity", from, "displayName", from), "callsConfigurationId", "WEBRTC",
                "description", obj("type", "offer", "sdp", GatewayStandIn.offer()),
                "customData", "{}", "internalCustomData", obj("type", "WEBRTC").toString()));
        return leg.callId;
    }

    /** The stand-in's leg for the far end of the client's call, or null. */
    public Call of(String callId) {
        Call leg = gateway.call(callId);
        return leg == null ? null : farEnds.get(leg);
    }

    /** The far end's endpoint as the protocol writes it (WEBRTC identity, PHONE or VIBER number). */
    public JSONObject endpoint(String callId) {
        Call leg = gateway.call(callId);
        return endpoint(farEnds.get(leg), request(leg));
    }

    /** Sends an event on behalf of the far end of the client's call, with that call's callId; false if not sent. */
    public boolean send(String callId, JSONObject event) {
        Call leg = gateway.call(callId);
        return leg != null && gateway.send(leg.identity, put(json(event.toString()), "callId", leg.callId));
    }

    /** The far end answers the client's call to it that rings (early media is answered by call_accepted alone). */
    public void answer(String callId) {
        Call leg = gateway.call(callId);
        Call farEnd = of(callId);
        JSONObject request = request(leg);
        leg.state = "ESTABLISHED";
        farEnd.state = "ESTABLISHED";
        if (identities.get(farEnd.identity) != Behaviour.EARLY_MEDIA) {
            send(callId, obj("event", "call_response", "isEarlyMedia", false, "description", answerTo(request)));
        }
        send(callId, obj("event", "call_accepted"));
        established(leg, request);
        textRoom(leg);
    }

    /** The far end mutes or unmutes its microphone. */
    public void mute(String callId, boolean muted) {
        send(callId, obj("event", "participant_media_changed", "endpoint", endpoint(callId),
                "media", obj("audio", obj("muted", muted))));
    }

    /** The far end hangs up: the client's leg ends NORMAL_HANGUP. */
    public void hangup(String callId) {
        Call leg = gateway.call(callId);
        of(callId).state = "FINISHED";
        gateway.end(leg, 10000, "NORMAL_HANGUP", "The call ended due to a hangup initiated by the caller, callee, or API.");
    }

    /** The platform starts recording the call and its dialog with this recording type (a RecordingType name). */
    public void record(String callId, String recordingType) {
        send(callId, obj("event", "call_recording_started", "recordingType", recordingType));
        send(callId, obj("event", "dialog_recording_started", "recordingType", recordingType));
    }

    /** The platform stops recording the call and its dialog. */
    public void stopRecording(String callId) {
        send(callId, obj("event", "call_recording_stopped"));
        send(callId, obj("event", "dialog_recording_stopped"));
    }

    // ---- hooks of the gateway stand-in ----

    /** A WebRTC call to an identity no client connects: played if declared (true), else left to the caller. */
    boolean placeWebrtc(Call leg, String to) {
        Behaviour behaviour = identities.get(to);
        if (behaviour == null) {
            return false;
        }
        link(leg, new Call(UUID.randomUUID().toString(), to, leg.callsConfigurationId, "RINGING"));
        leg.state = "RINGING";
        send(leg.callId, obj("event", "ringing"));
        switch (behaviour) {
            case ANSWERS:
                answer(leg.callId);
                break;
            case EARLY_MEDIA:
                send(leg.callId, obj("event", "call_response", "isEarlyMedia", true, "description", answerTo(request(leg))));
                break;
            case DECLINES:
                of(leg.callId).state = "DECLINED";
                gateway.end(leg, 10203, "REJECTED", "The destination cannot join the call at the moment.");
                break;
            default:
                // rings on
        }
        return true;
    }

    /** A call the application end answered: a phone or Viber number gets its far end, the dialog and what was asked. */
    void answered(Call leg) {
        JSONObject request = request(leg);
        JSONObject icd = internalCustomData(request);
        if (!"PHONE_NUMBER".equalsIgnoreCase(icd.optString("type"))) {
            return;
        }
        link(leg, new Call(UUID.randomUUID().toString(), icd.optString("to"), leg.callsConfigurationId, "ESTABLISHED"));
        established(leg, request);
        JSONObject detection = machineDetections.get(icd.optString("to"));
        if (detection != null && json(icd.optString("machineDetectionOptions", "{}")).optBoolean("enabled")) {
            send(leg.callId, detection);
        }
    }

    /** The client accepted a call: if a far end placed it, the dialog follows. */
    void accepted(Call leg) {
        if (farEnds.containsKey(leg)) {
            send(leg.callId, dialogEstablished(leg, null));
            textRoom(leg);
        }
    }

    // ---- helpers ----

    private void link(Call leg, Call farEnd) {
        leg.peer = farEnd;
        farEnd.peer = leg;
        farEnds.put(leg, farEnd);
        gateway.calls.put(leg.callId, leg);
        gateway.calls.put(farEnd.callId, farEnd);
    }

    /** Dialog established, then the recording the call's options ask for. */
    private void established(Call leg, JSONObject request) {
        send(leg.callId, dialogEstablished(leg, request));
        String type = json(internalCustomData(request).optString("recordingOptions", "{}")).optString("recordingType", "UNDEFINED");
        if (!"UNDEFINED".equals(type)) {
            record(leg.callId, type);
        }
    }

    /**
     * The WebRTC dialog's text room, the far end in it; offered whatever the call's options (its
     * messages do not tell), as a room's is: a call without a data channel ignores the offer.
     */
    private void textRoom(Call leg) {
        gateway.textRooms().offer(leg.callId, dialogId(leg));
        gateway.textRooms().join(leg.callId, farEnds.get(leg).identity);
    }

    private JSONObject dialogEstablished(Call leg, JSONObject request) {
        Call farEnd = farEnds.get(leg);
        JSONArray participants = new JSONArray().put(participant("JOINED", leg.callId, obj("type", "WEBRTC", "identity", leg.identity)))
                .put(participant("JOINED", farEnd.callId, endpoint(farEnd, request)));
        return obj("event", "dialog_established", "id", dialogId(leg), "participants", participants);
    }

    private static String dialogId(Call leg) {
        return "dialog-" + leg.callId;
    }

    private static JSONObject endpoint(Call farEnd, JSONObject request) {
        JSONObject icd = internalCustomData(request);
        if (!"PHONE_NUMBER".equalsIgnoreCase(icd.optString("type"))) {
            return obj("type", "WEBRTC", "identity", farEnd.identity);
        }
        return obj("type", "true".equals(icd.optString("viber")) ? "VIBER" : "PHONE", "phoneNumber", farEnd.identity);
    }

    /** The client's application_call request that opened its leg, or null for a leg a far end opened. */
    private static JSONObject request(Call leg) {
        synchronized (leg.messages) {
            return leg.messages.stream().filter(m -> "application_call".equals(m.optString("action"))).findFirst().orElse(null);
        }
    }

    private static JSONObject internalCustomData(JSONObject request) {
        Object icd = request == null ? null : request.opt("internalCustomData");
        return icd instanceof JSONObject ? (JSONObject) icd : icd == null ? new JSONObject() : json(icd.toString());
    }

    private static JSONObject answerTo(JSONObject request) {
        return obj("type", "answer", "sdp", GatewayStandIn.answer(request.optJSONObject("description").optString("sdp")));
    }
}
