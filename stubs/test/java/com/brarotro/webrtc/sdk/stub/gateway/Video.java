// Stand-in for the platform's video media server behind the gateway: it answers video publishes and, on request,
// offers the video streams of the parties it plays (a far end or a room member) to an SDK call.
package com.brarotro.webrtc.sdk.stub.gateway;

import static com.brarotro.webrtc.sdk.stub.gateway.GatewayStandIn.obj;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Video {

    /** One stream offered to an SDK call: its mid, whose it is and CAMERA or SCREENSHARE; stopped ones stay inactive. */
    private record Stream(String mid, String participant, String type, boolean live) {
    }

    private final GatewayStandIn gateway;
    private final Map<String, List<Stream>> offered = new ConcurrentHashMap<>();
    private final Set<String> iceUp = ConcurrentHashMap.newKeySet();
    private final Set<String> awaitingMedia = ConcurrentHashMap.newKeySet();

    Video(GatewayStandIn gateway) {
        this.gateway = gateway;
    }

    /**
     * publish_video_* gets its answer; receiving_video_media follows once the publisher's media can flow: at its first
     * ICE candidate, or at once when its connection is already up (a renegotiation). unpublish_video_* gets
     * unpublished_video_*, and the next publish comes on a new connection.
     */
    void onMessage(String me, JSONObject m) {
        String action = m.optString("action");
        String callId = m.optString("callId");
        if (action.startsWith("ice_candidate_video_")) {
            JSONObject ice = m.optJSONObject("ice");
            if ("publisher".equals(m.optString("type")) && ice != null && ice.has("candidate") && iceUp.add(callId)
                    && awaitingMedia.remove(callId)) {
                gateway.send(me, obj("event", "receiving_video_media", "callId", callId));
            }
        } else if (action.startsWith("publish_video_")) {
            String offer = m.optJSONObject("description").optString("sdp");
            gateway.send(me, obj("event", action.replace("publish_", "published_"), "callId", callId,
                    "description", obj("type", "answer", "sdp", GatewayStandIn.answer(offer))));
            if (iceUp.contains(callId)) {
                gateway.send(me, obj("event", "receiving_video_media", "callId", callId));
            } else {
                awaitingMedia.add(callId);
            }
        } else {
            iceUp.remove(callId);
            awaitingMedia.remove(callId);
            gateway.send(me, obj("event", action.replace("unpublish_", "unpublished_"), "callId", callId));
        }
    }

    /** A call or room join that asks for the camera joins its video call or conference (the event given). */
    void joinIfCamera(String me, JSONObject m, String event) {
        JSONObject media = m.optJSONObject("media");
        JSONObject video = media == null ? null : media.optJSONObject("video");
        if (video != null && video.optBoolean("camera")) {
            gateway.send(me, obj("event", event, "callId", m.optString("callId")));
        }
    }

    /**
     * The participant starts a CAMERA or SCREENSHARE stream towards the SDK call: subscribed_video with an offer
     * of one video m-line per stream the first time, updated_video after that. Returns the stream's mid.
     */
    public String publish(String callId, String participant, String type) {
        List<Stream> streams = offered.computeIfAbsent(callId, k -> new ArrayList<>());
        synchronized (streams) {
            Stream stream = new Stream(String.valueOf(streams.size()), participant, type, true);
            streams.add(stream);
            offer(callId, streams, streams.size() == 1 ? "subscribed_video" : "updated_video");
            return stream.mid();
        }
    }

    /** The participant stops that stream: updated_video without it, its m-line inactive. False if it has none. */
    public boolean unpublish(String callId, String participant, String type) {
        List<Stream> streams = offered.getOrDefault(callId, new ArrayList<>());
        synchronized (streams) {
            for (int i = 0; i < streams.size(); i++) {
                Stream s = streams.get(i);
                if (s.live() && s.participant().equals(participant) && s.type().equals(type)) {
                    streams.set(i, new Stream(s.mid(), participant, type, false));
                    offer(callId, streams, "updated_video");
                    return true;
                }
            }
            return false;
        }
    }

    private void offer(String callId, List<Stream> streams, String event) {
        Map<String, JSONObject> byMid = new LinkedHashMap<>();
        StringBuilder sdp = new StringBuilder(GatewayStandIn.sdpHead());
        for (Stream s : streams) {
            if (s.live()) {
                byMid.put(s.mid(), obj("participant", s.participant(), "type", s.type()));
            }
            sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:").append(s.mid())
                    .append(s.live() ? "\r\na=sendonly\r\n" : "\r\na=inactive\r\n");
        }
        gateway.send(gateway.call(callId).identity, obj("event", event, "callId", callId, "streams", new JSONObject(byMid),
                "description", obj("type", "offer", "sdp", sdp.toString())));
    }
}
