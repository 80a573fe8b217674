// Stand-in for the platform's push side: the device registrations of the HTTPS API's push/registration and the
// incoming calls it pushes to a registered identity through Firebase (FCM data maps), for tests and the example.
package com.brarotro.webrtc.sdk.stub.gateway;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

public class PushRegistry {

    /** One device registered for push: under the identity of the token that registered it. */
    public record Registration(String identity, String deviceToken, String pushConfigId) {
    }

    /** An HTTPS answer: status code and JSON body. */
    record Reply(int code, JSONObject body) {
    }

    private final GatewayStandIn gateway;
    private final Map<String, Registration> registrations = new HashMap<>();
    private final Map<String, List<JSONObject>> pending = new HashMap<>();

    PushRegistry(GatewayStandIn gateway) {
        this.gateway = gateway;
    }

    /** The devices registered for the identity. */
    public synchronized List<Registration> registrations(String identity) {
        return registrations.values().stream().filter(r -> r.identity().equals(identity)).collect(Collectors.toList());
    }

    /**
     * The platform pushes a call to the identity: returns the FCM data map it sends (a token minted for the identity,
     * the callId, the caller as source, the custom data). A WEBRTC calls configuration stands for a call from the
     * WebRTC identity {@code caller}, any other for an application end. The call stays pending until the identity
     * connects; it then gets the call's {@code application_call} with an offer, and the stand-in plays the caller.
     */
    public synchronized Map<String, String> pushCall(String identity, String caller, String callsConfigurationId,
                                                     Map<String, String> customData) {
        GatewayStandIn.Call call = new GatewayStandIn.Call(UUID.randomUUID().toString(), identity, callsConfigurationId, "RINGING");
        gateway.calls.put(call.callId, call);
        boolean webrtc = "WEBRTC".equalsIgnoreCase(callsConfigurationId);
        String internalCustomData = (webrtc ? GatewayStandIn.obj("type", "WEBRTC") : new JSONObject()).toString();
        String customDataJson = new JSONObject(customData == null ? Map.of() : customData).toString();
        JSONObject offer = GatewayStandIn.obj("type", "offer", "sdp", GatewayStandIn.offer());
        pending.computeIfAbsent(identity, k -> new ArrayList<>()).add(GatewayStandIn.obj("event", "application_call",
                "callId", call.callId, "transaction", UUID.randomUUID().toString(),
                "caller", GatewayStandIn.obj("identity", caller, "displayName", caller),
                "callsConfigurationId", callsConfigurationId, "description", offer,
                "customData", customDataJson, "internalCustomData", internalCustomData));
        Map<String, String> data = new HashMap<>();
        data.put("BrarotroRTCCall", "true");
        data.put("callType", "INBOUND_APPLICATION");
        data.put("callsConfigurationId", callsConfigurationId);
        data.put("token", gateway.token(identity));
        data.put("source", caller);
        data.put("displayName", caller);
        data.put("callId", call.callId);
        data.put("customData", customDataJson);
        data.put("internalCustomData", internalCustomData);
        return data;
    }

    /** The identity has connected: it gets the calls pushed to it. */
    void connected(String identity) {
        List<JSONObject> events;
        synchronized (this) {
            events = pending.remove(identity);
        }
        if (events != null) {
            events.forEach(e -> gateway.send(identity, e));
        }
    }

    /** POST registers the device under the Bearer token's identity, PUT moves a device token, DELETE removes it. */
    synchronized Reply answer(String method, String authorization, JSONObject in) {
        if (method.equals("PUT")) {
            Registration old = registrations.remove(in.optString("oldDeviceToken"));
            if (old == null) {
                return new Reply(404, GatewayStandIn.obj("error", "Device token not registered"));
            }
            String token = in.optString("newDeviceToken");
            registrations.put(token, new Registration(old.identity(), token, old.pushConfigId()));
            return new Reply(200, new JSONObject());
        }
        JSONObject claims = authorization == null || !authorization.startsWith("Bearer ") ? null
                : gateway.verify(authorization.substring("Bearer ".length()));
        if (claims == null) {
            return new Reply(401, GatewayStandIn.obj("error", "Unauthorized"));
        }
        String identity = claims.optString("identity");
        String deviceToken = in.optString("deviceToken");
        if (method.equals("POST")) {
            registrations.put(deviceToken, new Registration(identity, deviceToken, in.optString("pushConfigId", null)));
            return new Reply(200, new JSONObject());
        }
        if (method.equals("DELETE")) {
            Registration r = registrations.get(deviceToken);
            boolean registered = r != null && r.identity().equals(identity);
            if (registered) {
                registrations.remove(deviceToken);
            }
            return new Reply(200, GatewayStandIn.obj("unregistered", registered));
        }
        return new Reply(405, new JSONObject());
    }
}
