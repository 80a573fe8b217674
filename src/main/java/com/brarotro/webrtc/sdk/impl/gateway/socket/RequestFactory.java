/*
 * Builds the JSON text messages the SDK exchanges with the gateway and its text rooms, with one
 * static method per message kind. Each method assembles an org.json object and returns its string
 * form. Most messages are keyed by an "action" string and a "callId", while text room messages use
 * a "textroom" key instead. Private helpers serialize nested parts such as ICE candidates, error
 * log events and the full application call offer. Every public method logs a JSONException and
 * rethrows it as an unchecked RuntimeException, so callers get either a finished string or an
 * exception, never a partial message. The methods hold no state and may be called in any order.
 */
package com.brarotro.webrtc.sdk.impl.gateway.socket;

import android.os.Build;

import com.brarotro.webrtc.sdk.api.model.DeclineType;
import com.brarotro.webrtc.sdk.api.model.endpoint.Endpoint;
import com.brarotro.webrtc.sdk.api.model.network.NetworkQuality;
import com.brarotro.webrtc.sdk.api.options.PlatformOptions;
import com.brarotro.webrtc.sdk.impl.log.MessageLogEvent;
import com.brarotro.webrtc.sdk.impl.model.Media;
import com.brarotro.webrtc.sdk.impl.model.MidLabel;
import com.brarotro.webrtc.sdk.impl.stats.CandidatePair;
import com.brarotro.webrtc.sdk.impl.stats.RtcIceCandidate;
import com.brarotro.webrtc.sdk.logging.Logger;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * Factory for creating gateway JSON requests.
 */
public final class RequestFactory {

    private static final Logger LOGGER = Logger.getLogger(RequestFactory.class.getName());

    /**
     * Sent in place of the caller's calls configuration id, as both applicationId and
     * callsConfigurationId, when an application call is internal.
     */
    private static final String WEBRTC_CALLS_CONFIGURATION_ID = "WEBRTC";

    /**
     * Private constructor.
     */
    private RequestFactory() {
    }

    /**
     * Delegates to createApplicationCallJsonObject for the offer itself and adds only string
     * conversion and the shared error handling; see that method for which fields are optional.
     */
    public static String callApplication(String callId, String callsConfigurationId, PlatformOptions platformOptions, String videoMode, String sdp, Map<String, String> customData, Media media, boolean isInternal, Map<String, String> internalCustomData, boolean autoReconnect) {
        try {
            return createApplicationCallJsonObject(callId, callsConfigurationId, platformOptions, videoMode, sdp, customData, media, isInternal, internalCustomData, autoReconnect).toString();
        } catch (JSONException e) {
            LOGGER.error(String.format("Creating JSON object failed with error: %s", e.getMessage()));
            // Wrapping keeps the public signature free of checked exceptions; the same
            // log-and-rethrow pattern closes every public builder here.
            throw new RuntimeException(e);
        }
    }

    /**
     * Carries only the action and no callId; resumeIncomingVideo below builds the matching message
     * with the other action string.
     */
    public static String pauseIncomingVideo() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "pause_incoming_video");

            return jsonObject.toString();
        } catch (JSONException e) {
            LOGGER.error(String.format("Creating JSON object failed with error: %s", e.getMessage()));
            throw new RuntimeException(e);
        }
    }

    public static String resumeIncomingVideo() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "resume_incoming_video");

            return jsonObject.toString();
        } catch (JSONException e) {
            LOGGER.error(String.format("Creating JSON object failed with error: %s", e.getMessage()));
            throw new RuntimeException(e);
        }
    }

    /**
     * With org.json, putting a null value removes the key, so a null reason produces a message
     * with no "reason" field rather than a JSON null.
     */
    public static String hangup(String callId, String reason) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "hangup");
            jsonObject.put("callId", callId);
            jsonObject.put("reason", reason);
            return jsonObject.toString();
        } catch (JSONException e) {
            LOGGER.error(String.format("Creating JSON object failed with error: %s", e.getMessage()));
            throw new RuntimeException(e);
        }
    }

    public static String mute(String callId, boolean muted) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "mute");
            jsonObject.put("callId", callId);
            // Stored as a JSON boolean, so the message reads "muted": true or false, not a string.
            jsonObject.put("muted", muted);
            return jsonObject.toString();
        } catch (JSONException e) {
            LOGGER.error(String.format("Creating JSON object failed with error: %s", e.getMessage()));
            throw new RuntimeException(e);
        }
    }

    /**
     * The caller chooses the action string, and type is optional and omitted when null. The
     * candidate's SDP line, media id and m-line index go into a nested "ice" object, for example
     * {"candidate": "candidate:...", "sdpMid": "0", "sdpMLineIndex": 0}.
     */
    public static String iceCandidate(String callId, IceCandidate candidate, String action, String type) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", action);
            jsonObject.put("callId", callId);
            if (type != null) {
                jsonObject.put("type", type);
            }
            JSONObject iceJson = new JSONObject();
            iceJson.put("candidate", candidate.sdp);
            iceJson.put("sdpMid", candidate.sdpMid);
            iceJson.put("sdpMLineIndex", candidate.sdpMLineIndex);
            jsonObject.put("ice", iceJson);
            return jsonObject.toString();
        } catch (JSONException e) {
            LOGGER.error(String.format("Creating JSON object failed with error: %s", e.getMessage()));
            throw new RuntimeException(e);
        }
    }

    /**
     * Shares the envelope of iceCandidate (action, callId and optional type), but its "ice" object
     * holds only completed=true instead of candidate fields.
     */
    public static String lastIceCandidate(String callId, String action, String type) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", action);
            jsonObject.put("callId", callId);
            if (type != null) {
                jsonObject.put("type", type);
            }
            JSONObject ice = new JSONObject();
            ice.put("completed", true);
            jsonObject.put("ice", ice);
            return jsonObject.toString();
        } catch (JSONException e) {
            LOGGER.error(String.format("Creating JSON object failed with error: %s", e.getMessage()));
            throw new RuntimeException(e);
        }
    }

    /**
     * Answers an incoming call. The SDP is always labelled "answer", and media state is sent in
     * the same audio.muted and video.camera shape as the outgoing offer. Media and both of its
     * parts must be non-null, since their getters are dereferenced directly.
     */
    public static String acceptApplicationCall(String callId, String sdp, Media media, boolean autoReconnect) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "application_call_accept");
            jsonObject.put("callId", callId);

            JSONObject description = new JSONObject();
            description.put("type", "answer");
            description.put("sdp", sdp);
            jsonObject.put("description", description);

            JSONObject mediaJson = new JSONObject();
            JSONObject audio = new JSONObject();
            audio.put("muted", media.getAudio().getMuted());

            JSONObject video = new JSONObject();
            video.put("camera", media.getVideo().getCamera());

            mediaJson.put("audio", audio);
            mediaJson.put("video", video);

            jsonObject.put("media", mediaJson);

            jsonObject.put("autoReconnect", autoReconnect);

            return jsonObject.toString();
        } catch (JSONException e) {
            LOGGER.error(String.format("Creating JSON object failed with error: %s", e.getMessage()));
            throw new RuntimeException(e);
        }
    }

    /**
     * declineType is sent by its enum constant name, so renaming a DeclineType constant changes
     * the wire value; it must be non-null.
     */
    public static String declineApplicationCall(String callId, DeclineType declineType, String reason, boolean declineOnAllDevices) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "application_call_decline");
            jsonObject.put("callId", callId);
            jsonObject.put("declineType", declineType.name());
            jsonObject.put("reason", reason);
            jsonObject.put("declineOnAllDevices", declineOnAllDevices);
            return jsonObject.toString();
        } catch (JSONException e) {
            LOGGER.error(String.format("Creating JSON object failed with error: %s", e.getMessage()));
            throw new RuntimeException(e);
        }
    }

    /**
     * Starts from two parsed JSON literals and then adds fields. Build.VERSION.SDK_INT is the
     * numeric Android API level, while manufacturer and model are the device's build strings.
     */
    public static String deviceInfo() {
        try {
            JSONObject jsonObject = new JSONObject("{\"action\": \"device_info\"}");
            JSONObject sdk = new JSONObject("{\"type\": \"android\"}");
            sdk.put("version", "2.5.28");

            JSONObject device = new JSONObject();
            device.put("manufacturer", Build.MANUFACTURER);
            device.put("model", Build.MODEL);
            device.put("version", Build.VERSION.SDK_INT);

            jsonObject.put("sdk", sdk);
            jsonObject.put("device", device);

            return jsonObject.toString();
        } catch (JSONException e) {
            LOGGER.error(String.format("Creating JSON object failed with error: %s", e.getMessage()));
            throw new RuntimeException(e);
        }
    }

    /**
     * Both ends of the chosen pair go through populateIceCandidateJson, so the local and remote
     * objects carry the same keys, less any that were dropped for null values.
     */
    public static String iceCandidatePairSelected(String callId, CandidatePair selectedCandidatePair) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "ice_candidate_pair_selected");
            jsonObject.put("callId", callId);

            JSONObject selectedCandidatePairJson = new JSONObject();
            JSONObject localCandidateJson = populateIceCandidateJson(selectedCandidatePair.getLocal());
            JSONObject remoteCandidateJson = populateIceCandidateJson(selectedCandidatePair.getRemote());

            selectedCandidatePairJson.put("local", localCandidateJson);
            selectedCandidatePairJson.put("remote", remoteCandidateJson);

            jsonObject.put("selectedCandidatePair", selectedCandidatePairJson);

            return jsonObject.toString();
        } catch (JSONException e) {
            LOGGER.error(String.format("Creating JSON object failed with error: %s", e.getMessage()));
            throw new RuntimeException(e);
        }
    }

    /**
     * Sends one DTMF string as "digit" and its duration as a JSON number; neither is validated
     * here.
     */
    public static String DTMFInfo(String callId, String dtmf, int toneDuration) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "dtmf_info");
            jsonObject.put("callId", callId);
            jsonObject.put("digit", dtmf);
            jsonObject.put("duration", toneDuration);
            return jsonObject.toString();
        } catch (JSONException e) {
            LOGGER.error(String.format("Creating JSON object failed with error: %s", e.getMessage()));
            throw new RuntimeException(e);
        }
    }

    /**
     * One builder serves both calls and conferences, switching only the action string. Each
     * MidLabel becomes an object with "mid" and "description", where description is the label's
     * enum name, and an empty array yields "labels": []. canonicalForm turns
     * SessionDescription.Type.OFFER into "offer".
     */
    public static String publishVideo(String callId, String sdp, MidLabel[] labels, SessionDescription.Type type, boolean isConference) {
        try {
            JSONObject jsonObject = new JSONObject();
            String action = isConference ? "publish_video_conference" : "publish_video_call";
            jsonObject.put("action", action);
            jsonObject.put("callId", callId);
            JSONObject description = new JSONObject();
            description.put("type", type.canonicalForm());
            description.put("sdp", sdp);
            jsonObject.put("description", description);
            JSONArray jsonLabels = new JSONArray();
            for (MidLabel label : labels) {
                JSONObject jsonLabel = new JSONObject();
                jsonLabel.put("mid", label.getMid());
                jsonLabel.put("description", label.getDescription().name());
                jsonLabels.put(jsonLabel);
            }
            jsonObject.put("labels", jsonLabels);
            return jsonObject.toString();
        } catch (JSONException e) {
            LOGGER.error(String.format("Creating JSON object failed with error: %s", e.getMessage()));
            throw new RuntimeException(e);
        }
    }

    /**
     * conferenceId is optional and left out when null; unlike publishVideo, no labels are sent.
     */
    public static String startVideoConference(String callId, String conferenceId, String sdp, SessionDescription.Type type) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "start_video_conference");
            jsonObject.put("callId", callId);
            if (conferenceId != null) {
                jsonObject.put("conferenceId", conferenceId);
            }
            JSONObject description = new JSONObject();
            description.put("type", type.canonicalForm());
            description.put("sdp", sdp);
            jsonObject.put("description", description);
            return jsonObject.toString();
        } catch (JSONException e) {
            LOGGER.error(String.format("Creating JSON object failed with error: %s", e.getMessage()));
            throw new RuntimeException(e);
        }
    }

    /**
     * Mirrors publishVideo's action choice, so isConference=false gives "unpublish_video_call",
     * and it carries no SDP.
     */
    public static String unpublishVideo(String callId, boolean isConference) {
        try {
            JSONObject jsonObject = new JSONObject();
            String action = isConference ? "unpublish_video_conference" : "unpublish_video_call";
            jsonObject.put("action", action);
            jsonObject.put("callId", callId);

            return jsonObject.toString();
        } catch (JSONException e) {
            LOGGER.error(String.format("Creating JSON object failed with error: %s", e.getMessage()));
            throw new RuntimeException(e);
        }
    }

    /**
     * Has no callId, only the action and the SDP description, whose type comes from the WebRTC
     * enum rather than a fixed string.
     */
    public static String setupAck(String sdp, SessionDescription.Type type) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "setup_ack");
            JSONObject description = new JSONObject();
            description.put("type", type.canonicalForm());
            description.put("sdp", sdp);
            jsonObject.put("description", description);

            return jsonObject.toString();
        } catch (JSONException e) {
            LOGGER.error(String.format("Creating JSON object failed with error: %s", e.getMessage()));
            throw new RuntimeException(e);
        }
    }

    /**
     * Each join gets a new random UUID as its transaction, unlike sendTextMessage, where the
     * caller supplies the transaction id.
     */
    public static String joinDataChannel(String textRoomId, String username) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("textroom", "join");
            jsonObject.put("transaction", UUID.randomUUID().toString());
            jsonObject.put("room", textRoomId);
            jsonObject.put("username", username);

            return jsonObject.toString();
        } catch (JSONException e) {
            LOGGER.error(String.format("Creating JSON object failed with error: %s", e.getMessage()));
            throw new RuntimeException(e);
        }
    }

    /**
     * The "to" field is set only for a non-null recipient, from its identifier(); otherwise the
     * message carries no recipient.
     */
    public static String sendTextMessage(String transactionId, Endpoint recipient, String text, String textRoomId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("textroom", "message");
            jsonObject.put("transaction", transactionId);
            jsonObject.put("room", textRoomId);
            jsonObject.put("text", text);
            if (recipient != null) {
                jsonObject.put("to", recipient.identifier());
            }
            jsonObject.put("room", textRoomId);
            return jsonObject.toString();
        } catch (JSONException e) {
            LOGGER.error(String.format("Creating JSON object failed with error: %s", e.getMessage()));
            throw new RuntimeException(e);
        }
    }

    /**
     * Sends the quality's numeric score from getScore(), not the enum name, so the wire value
     * follows the score mapping in NetworkQuality.
     */
    public static String sendNetworkQualityChangedMessage(String callId, NetworkQuality networkQuality) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("action", "network_quality_changed");
            jsonObject.put("callId", callId);
            jsonObject.put("networkQuality", networkQuality.getScore());

            return jsonObject.toString();
        } catch (JSONException e) {
            LOGGER.error(String.format("Creating JSON object failed with error: %s", e.getMessage()));
            throw new RuntimeException(e);
        }
    }

    /**
     * The "audioOffer" description, always typed "offer", is attached only when an SDP is given;
     * with a null sdp the message holds just the action and callId.
     */
    public static String reconnectApplicationCall(String callId, String sdp) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("action", "reconnect_application_call");
            jsonObject.put("callId", callId);

            if (sdp != null) {
                JSONObject description = new JSONObject();
                description.put("type", "offer");
                description.put("sdp", sdp);
                jsonObject.put("audioOffer", description);
            }

            return jsonObject.toString();
        } catch (JSONException e) {
            LOGGER.error(String.format("Creating JSON object failed with error: %s", e.getMessage()));
            throw new RuntimeException(e);
        }
    }

    /**
     * Has no callId. iceRestart is always sent as a boolean, and a non-null SDP is attached as
     * "videoPublisherOffer" with type "offer".
     */
    public static String renegotiateMedia(boolean iceRestart, String sdp) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("action", "renegotiate_media");
            jsonObject.put("iceRestart", iceRestart);

            if (sdp != null) {
                JSONObject description = new JSONObject();
                description.put("type", "offer");
                description.put("sdp", sdp);
                jsonObject.put("videoPublisherOffer", description);
            }

            return jsonObject.toString();
        } catch (JSONException e) {
            LOGGER.error(String.format("Creating JSON object failed with error: %s", e.getMessage()));
            throw new RuntimeException(e);
        }
    }

    /**
     * Batches log events into one message; an empty list still produces a message with "errors":
     * [].
     */
    public static String error(List<MessageLogEvent> logs) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("action", "error");

            JSONArray errors = populateErrorArrayJson(logs);

            jsonObject.put("errors", errors);

            return jsonObject.toString();
        } catch (JSONException e) {
            LOGGER.error(String.format("Creating JSON object failed with error: %s", e.getMessage()));
            throw new RuntimeException(e);
        }
    }

    /**
     * Acknowledges an event by its transaction id, paired with the callId.
     */
    public static String ackEvent(String callId, String transaction) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("action", "event_ack");
            jsonObject.put("callId", callId);
            jsonObject.put("transaction", transaction);

            return jsonObject.toString();
        } catch (JSONException e) {
            LOGGER.error(String.format("Creating JSON object failed with error: %s", e.getMessage()));
            throw new RuntimeException(e);
        }
    }

    /**
     * Each event becomes an object with event, data.message, callId and timestamp, in list order,
     * and only the message is taken from the event's data. A JSONException propagates to error(),
     * which wraps it.
     */
    private static JSONArray populateErrorArrayJson(List<MessageLogEvent> logs) throws JSONException {
        JSONArray logsArray = new JSONArray();

        for (MessageLogEvent log : logs) {
            JSONObject logJson = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("message", log.getData().getMessage());
            logJson.put("event", log.getEvent());
            logJson.put("data", data);
            logJson.put("callId", log.getCallId());
            logJson.put("timestamp", log.getTimestamp());

            logsArray.put(logJson);
        }

        return logsArray;
    }

    /**
     * Copies the candidate's stats fields one to one, with mediaType reduced to its getValue()
     * form. Any field whose getter returns null drops out of the object, because org.json removes
     * keys put with null.
     */
    private static JSONObject populateIceCandidateJson(RtcIceCandidate iceCandidate) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("protocol", iceCandidate.getProtocol());
        json.put("ip", iceCandidate.getIp());
        json.put("port", iceCandidate.getPort());
        json.put("type", iceCandidate.getType());
        json.put("mediaType", iceCandidate.getMediaType().getValue());
        json.put("relatedAddress", iceCandidate.getRelatedAddress());
        json.put("relatedPort", iceCandidate.getRelatedPort());
        json.put("relayProtocol", iceCandidate.getRelayProtocol());
        json.put("url", iceCandidate.getUrl());

        return json;
    }

    /**
     * Builds the outgoing call offer. destination always holds callsConfigurationId, while
     * applicationId and callsConfigurationId take the constant when isInternal is true. For
     * callsConfigurationId "app1" and isInternal=true, the message has destination "app1" and
     * "WEBRTC" in both other fields; with isInternal=false, all three are "app1".
     */
    private static JSONObject createApplicationCallJsonObject(String callId, String callsConfigurationId, PlatformOptions platformOptions, String videoMode, String sdp, Map<String, String> customData, Media media, boolean isInternal, Map<String, String> internalCustomData, boolean autoReconnect) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("action", "application_call");
        jsonObject.put("callId", callId);
        jsonObject.put("destination", callsConfigurationId);
        jsonObject.put("applicationId", isInternal ? WEBRTC_CALLS_CONFIGURATION_ID : callsConfigurationId);
        jsonObject.put("callsConfigurationId", isInternal ? WEBRTC_CALLS_CONFIGURATION_ID : callsConfigurationId);
        // The platform object is always present; with null platformOptions or null ids, it is sent
        // as an empty {}.
        JSONObject platformJson = new JSONObject();
        if (platformOptions != null) {
            if (platformOptions.getApplicationId() != null) {
                platformJson.put("applicationId", platformOptions.getApplicationId());
            }
            if (platformOptions.getEntityId() != null) {
                platformJson.put("entityId", platformOptions.getEntityId());
            }
        }
        jsonObject.put("platform", platformJson);
        if (videoMode != null) {
            jsonObject.put("videoMode", videoMode);
        }
        if (customData != null) {
            // Each map is copied into its own JSON object; a null map omits the key, while an
            // empty map sends {}.
            JSONObject customDataJson = new JSONObject(customData);
            jsonObject.put("customData", customDataJson);
        }
        if (internalCustomData != null) {
            JSONObject internalCustomDataJson = new JSONObject(internalCustomData);
            jsonObject.put("internalCustomData", internalCustomDataJson);
        }
        // The SDP is always labelled as an offer. Media and its audio and video parts must be
        // non-null, as their getters are dereferenced directly.
        JSONObject description = new JSONObject();
        description.put("type", "offer");
        description.put("sdp", sdp);
        jsonObject.put("description", description);
        JSONObject mediaJson = new JSONObject();
        JSONObject audio = new JSONObject();
        audio.put("muted", media.getAudio().getMuted());
        JSONObject video = new JSONObject();
        video.put("camera", media.getVideo().getCamera());
        mediaJson.put("audio", audio);
        mediaJson.put("video", video);
        jsonObject.put("media", mediaJson);
        jsonObject.put("autoReconnect", autoReconnect);

        return jsonObject;
    }
}
