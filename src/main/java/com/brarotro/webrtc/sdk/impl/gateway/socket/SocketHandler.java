/*
 * Turns the gateway's websocket traffic into events for the rest of the SDK. Each text message is
 * parsed as JSON, dispatched on its "event" field and mapped into an RTC event object, which is
 * posted on the EventBus. Connected and reconnected events built from a "registered" message are
 * held in fields until the socket state is OPEN. Whichever of onStateChanged or handleMessage
 * happens second posts them and clears the field. On disconnect, the retrying flag, the active
 * call's auto-reconnect setting and the close code decide between retrying
 * brarotroGateway.reconnect through AsyncRetry and posting RTCDisconnectedEvent. cleanup cancels
 * pending retries.
 */
package com.brarotro.webrtc.sdk.impl.gateway.socket;

import com.brarotro.webrtc.sdk.api.BrarotroRTC;
import com.brarotro.webrtc.sdk.api.call.ApplicationCall;
import com.brarotro.webrtc.sdk.api.call.Call;
import com.brarotro.webrtc.sdk.api.call.RoomCall;
import com.brarotro.webrtc.sdk.api.event.call.ParticipantJoinedEvent;
import com.brarotro.webrtc.sdk.api.event.call.ParticipantJoiningEvent;
import com.brarotro.webrtc.sdk.api.event.call.ParticipantLeftEvent;
import com.brarotro.webrtc.sdk.api.model.CallStatus;
import com.brarotro.webrtc.sdk.api.model.ErrorCode;
import com.brarotro.webrtc.sdk.api.model.endpoint.Endpoint;
import com.brarotro.webrtc.sdk.api.model.endpoint.PhoneEndpoint;
import com.brarotro.webrtc.sdk.api.model.endpoint.SipEndpoint;
import com.brarotro.webrtc.sdk.api.model.endpoint.ViberEndpoint;
import com.brarotro.webrtc.sdk.api.model.endpoint.WebrtcEndpoint;
import com.brarotro.webrtc.sdk.api.model.endpoint.WebsocketEndpoint;
import com.brarotro.webrtc.sdk.api.model.endpoint.WhatsAppEndpoint;
import com.brarotro.webrtc.sdk.api.model.network.NetworkQuality;
import com.brarotro.webrtc.sdk.api.model.participant.Audio;
import com.brarotro.webrtc.sdk.api.model.participant.Participant;
import com.brarotro.webrtc.sdk.api.model.participant.ParticipantMedia;
import com.brarotro.webrtc.sdk.api.model.participant.ParticipantState;
import com.brarotro.webrtc.sdk.api.model.participant.Video;
import com.brarotro.webrtc.sdk.api.model.role.AdvisorRole;
import com.brarotro.webrtc.sdk.api.model.role.AuditorRole;
import com.brarotro.webrtc.sdk.api.model.role.DefaultRole;
import com.brarotro.webrtc.sdk.api.model.role.ListenerRole;
import com.brarotro.webrtc.sdk.api.model.role.MonitorRole;
import com.brarotro.webrtc.sdk.api.model.role.Role;
import com.brarotro.webrtc.sdk.api.options.RecordingType;
import com.brarotro.webrtc.sdk.impl.event.call.RTCCallAcceptedEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCCallRecordingStartedEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCCallRecordingStoppedEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCCallRingingEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCConferenceRecordingStartedEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCConferenceRecordingStoppedEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCDialogCreatedEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCDialogEstablishedEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCDialogFailedEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCDialogFinishedEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCDialogRecordingStartedEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCDialogRecordingStoppedEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCHangupEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCJoinVideoCallErrorEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCJoinVideoConferenceErrorEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCJoinedApplicationConferenceEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCJoinedVideoCallEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCJoinedVideoConferenceEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCLeftApplicationConferenceEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCMachineDetectionFailedEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCMachineDetectionFinishedEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCMessageReceivedEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCParticipantDisconnectedEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCParticipantMediaChangedEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCParticipantReconnectedEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCParticipantRoleChangedEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCParticipantStartedTalkingEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCParticipantStoppedTalkingEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCPublishVideoCallErrorEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCPublishVideoConferenceErrorEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCPublishedVideoCallEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCPublishedVideoConferenceEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCReceivingVideoMediaEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCRemoteDescriptionEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCRoleChangedEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCStartedTalkingEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCStoppedTalkingEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCSubscribeVideoConferenceErrorEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCSubscribedVideoEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCTrickleIceEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCUnpublishedVideoCallEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCUnpublishedVideoConferenceEvent;
import com.brarotro.webrtc.sdk.impl.event.call.RTCUpdatedVideoEvent;
import com.brarotro.webrtc.sdk.impl.event.datachannel.RTCSetupDataChannelErrorEvent;
import com.brarotro.webrtc.sdk.impl.event.datachannel.RTCSetupDataChannelEvent;
import com.brarotro.webrtc.sdk.impl.event.network.RTCParticipantNetworkQualityChangedEvent;
import com.brarotro.webrtc.sdk.impl.event.reconnect.CallReconnectState;
import com.brarotro.webrtc.sdk.impl.event.reconnect.ConferenceReconnectState;
import com.brarotro.webrtc.sdk.impl.event.reconnect.DialogReconnectState;
import com.brarotro.webrtc.sdk.impl.event.reconnect.RTCCallReconnected;
import com.brarotro.webrtc.sdk.impl.event.reconnect.RTCCallReconnectedEvent;
import com.brarotro.webrtc.sdk.impl.event.rtc.RTCConnectedEvent;
import com.brarotro.webrtc.sdk.impl.event.rtc.RTCDisconnectedEvent;
import com.brarotro.webrtc.sdk.impl.event.rtc.RTCIncomingApplicationCallEvent;
import com.brarotro.webrtc.sdk.impl.gateway.BrarotroGateway;
import com.brarotro.webrtc.sdk.impl.gateway.Properties;
import com.brarotro.webrtc.sdk.impl.model.IceServer;
import com.brarotro.webrtc.sdk.impl.model.ParticipantStream;
import com.brarotro.webrtc.sdk.impl.model.User;
import com.brarotro.webrtc.sdk.impl.model.VideoType;
import com.brarotro.webrtc.sdk.impl.util.AsyncRetry;
import com.brarotro.webrtc.sdk.impl.util.JsonParser;
import com.brarotro.webrtc.sdk.logging.Logger;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketCloseCode;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.SessionDescription.Type;

/**
 * Extends the library's WebSocketAdapter, so socket callbacks that are not overridden here fall
 * back to the adapter's empty implementations.
 */
public class SocketHandler extends WebSocketAdapter {

    private static final Logger LOGGER = Logger.getLogger(SocketHandler.class.getName());

    /**
     * Receives every event this class produces; apart from acks and reconnect calls sent through
     * the gateway, posting here is the only output.
     */
    private final EventBus eventBus;
    /**
     * Used to check whether it is offline or reconnecting, to trigger reconnects and to send
     * acknowledgements.
     */
    private final BrarotroGateway brarotroGateway;
    /**
     * Queried only to find the active room, application or plain call when deciding whether a
     * dropped socket may be reconnected.
     */
    private final BrarotroRTC brarotroRTC;
    /**
     * Built once in the constructor and reused for every reconnect cycle; cleanup cancels it.
     */
    private final AsyncRetry asyncRetry;

    /**
     * True from the start of a reconnect cycle until its success or failure callback runs; a
     * disconnect seen while it is true aborts the cycle instead of starting another.
     */
    private final AtomicBoolean retrying = new AtomicBoolean(false);

    /**
     * Pending connect notification from a "registered" message; it is non-null only between
     * parsing and the first moment the socket is also OPEN.
     */
    private RTCConnectedEvent connectedEvent;
    /**
     * Pending reconnect notification, held and released under the same rule as connectedEvent.
     */
    private RTCCallReconnected reconnectedEvent;
    /**
     * Last state reported by the socket; null until the first onStateChanged call, so neither emit
     * method posts before that.
     */
    private WebSocketState wsState;

    public SocketHandler(EventBus eventBus, BrarotroRTC brarotroRTC, BrarotroGateway brarotroGateway) {
        this.eventBus = eventBus;
        this.brarotroRTC = brarotroRTC;
        this.brarotroGateway = brarotroGateway;

        // Retry policy for reconnects: exponential backoff starting from RECONNECT_DELAY, capped
        // by RECONNECT_MAX_DELAY and limited to RECONNECT_MAX_ATTEMPTS attempts, as passed to the
        // builder.
        asyncRetry = AsyncRetry.builder()
                .backoff(AsyncRetry.BackoffStrategy.EXPONENTIAL)
                .delay(Properties.RECONNECT_DELAY)
                .maxDelay(Properties.RECONNECT_MAX_DELAY)
                .maxAttempts(Properties.RECONNECT_MAX_ATTEMPTS).build();
    }

    @Override
    public void onPingFrame(WebSocket websocket, WebSocketFrame frame) {
        // Each ping frame is answered with a pong on the same socket.
        websocket.sendPong();
    }

    @Override
    public void onStateChanged(WebSocket websocket, WebSocketState newState) throws Exception {
        super.onStateChanged(websocket, newState);
        // Stored before the emit calls, because both emit methods compare wsState to OPEN and
        // would otherwise see the previous state.
        wsState = newState;
        if (wsState == WebSocketState.OPEN) {
            // Covers the order where a "registered" message was parsed before the socket reported
            // OPEN; connected is posted before reconnected.
            emitConnectedEvent();
            emitReconnectedEvent();
        }
    }

    @Override
    public void onConnected(WebSocket websocket, Map<String, List<String>> headers) {
        LOGGER.info("[SOCKET] Opened.");
    }

    @Override
    public void onConnectError(WebSocket websocket, WebSocketException exception) {
        // A failed connect is only logged; no disconnect event is posted from here.
        LOGGER.warn(String.format("[SOCKET] Error occurred: [%s]", exception.getMessage()));
    }

    public void cleanup() {
        asyncRetry.cancel();
    }

    @Override
    public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame sentCloseFrame, boolean closedByServer) {
        // The client sent no close frame when its connection was already gone (a write failed before the server's close
        // was read): the server's frame, or else an abnormal close, stands in for it.
        WebSocketFrame clientCloseFrame = sentCloseFrame != null ? sentCloseFrame : serverCloseFrame != null ? serverCloseFrame
                : WebSocketFrame.createCloseFrame(WebSocketCloseCode.ABNORMAL);
        LOGGER.warn(String.format("[SOCKET] Closed with code: [%s] and reason: [%s]", clientCloseFrame.getCloseCode(), clientCloseFrame.getCloseReason()));
        // While the gateway is offline, this returns before the retrying flag is read or changed,
        // so nothing is posted and no retry starts.
        if (brarotroGateway.isOffline()) {
            LOGGER.warn("[SOCKET] Gateway is offline");
            return;
        }
        // Close codes of 4000 and above are not retried
        if (!this.retrying.get() && doesCallSupportReconnect() && clientCloseFrame.getCloseCode() < 4000) {
            // Set before execute, so a disconnect that arrives while attempts are under way takes
            // the abort path below.
            this.retrying.set(true);
            asyncRetry.execute(this::reconnect);
            // After the last attempt fails, the flag is cleared and the disconnect is reported
            // with the code and reason of the close that started the cycle.
            asyncRetry.onFailure(() -> {
                retrying.set(false);
                eventBus.post(new RTCDisconnectedEvent(clientCloseFrame.getCloseCode(), clientCloseFrame.getCloseReason()));
            });
            // Success only clears the flag; the reconnected event comes later, from a "registered"
            // message handled while the gateway reports it is reconnecting.
            asyncRetry.onSuccess(() -> retrying.set(false));
        } else {
            // Reached when a cycle is already running, when the call does not allow reconnect, or
            // when the close code is 4000 or higher.
            if (this.retrying.get()) {
                LOGGER.warn("[SOCKET] Socket disconnected while reconnecting, aborting reconnect process!");
                this.retrying.set(false);
                // An abort reports code 3000 with no reason, not the current frame's code.
                eventBus.post(new RTCDisconnectedEvent(3000, null));
                return;
            }
            eventBus.post(new RTCDisconnectedEvent(clientCloseFrame.getCloseCode(), clientCloseFrame.getCloseReason()));
        }
    }

    /**
     * Checks the room call, then the application call, then the plain call. The first one present
     * decides, even if its answer is false. A room call with null options falls through to the
     * next check. Every branch also requires status ESTABLISHED. Example: a room call with
     * auto-reconnect off returns false, even if a plain call has it on.
     */
    private boolean doesCallSupportReconnect() {
        RoomCall roomCall = brarotroRTC.getActiveRoomCall();
        ApplicationCall applicationCall = brarotroRTC.getActiveApplicationCall();
        Call call = brarotroRTC.getActiveCall();

        if (roomCall != null && roomCall.options() != null) {
            return roomCall.options().isAutoReconnect()
                    && roomCall.status() == CallStatus.ESTABLISHED;
        } else if (applicationCall != null) {
            return applicationCall.options().isAutoReconnect()
                    && applicationCall.status() == CallStatus.ESTABLISHED;
        } else if (call != null && call.options() != null) {
            return call.options().isAutoReconnect()
                    && call.status() == CallStatus.ESTABLISHED;
        }

        return false;
    }

    /**
     * Wraps the gateway's exception in an unchecked one, so the attempt ends with an exception
     * that AsyncRetry receives as a failure.
     */
    private void reconnect() {
        try {
            brarotroGateway.reconnect();
        } catch (Exception e) {
            LOGGER.warn(String.format("Reconnection error: %s", e.getMessage()));
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onTextMessage(WebSocket websocket, String message) {
        try {
            // Any parsing error is logged and dropped, such as a missing required key or an
            // unknown enum name. Later messages are still handled, but nothing is posted for an
            // event whose parsing failed before its post.
            handleMessage(message);
        } catch (Exception e) {
            LOGGER.error(String.format("Handle message error: %s", e.getMessage()));
        }
    }

    private void emitConnectedEvent() {
        // Both conditions are needed; clearing the field afterwards turns the second of the two
        // possible callers into a no-op.
        if (this.wsState == WebSocketState.OPEN && connectedEvent != null) {
            eventBus.post(connectedEvent);
            connectedEvent = null;
        }
    }

    private void emitReconnectedEvent() {
        // Same rule as emitConnectedEvent, applied to the reconnect notification.
        if (this.wsState == WebSocketState.OPEN && reconnectedEvent != null) {
            eventBus.post(reconnectedEvent);
            reconnectedEvent = null;
        }
    }

    /**
     * A message without "event" throws before dispatch, inside logMessage. Event names with no
     * case, heartbeats included, fall through the switch and post nothing.
     */
    private void handleMessage(String message) throws JSONException {
        JSONObject data = new JSONObject(message);

        logMessage(data, message);

        switch (data.getString("event")) {
            case "registered":
                // During a gateway reconnect, a "registered" message yields only
                // RTCCallReconnected; identity and ICE servers are not read again.
                if (brarotroGateway.isReconnecting()) {
                    reconnectedEvent = new RTCCallReconnected();
                    emitReconnectedEvent();
                    break;
                }

                // identity, iceServers, apiUrl and logLevel are required and throw if absent;
                // instanceHash is optional.
                connectedEvent = new RTCConnectedEvent(
                                data.getString("identity"),
                                parseIceServers(data.getJSONArray("iceServers")),
                                data.getString("apiUrl"),
                                data.getString("logLevel"),
                                data.optString("instanceHash")
                        );
                emitConnectedEvent();
                break;
            case "registration_failed":
                // A registration failure becomes a disconnect event with only a reason; this
                // branch does not retry.
                eventBus.post(new RTCDisconnectedEvent("Registration failed."));
                break;
            case "application_call":
                // The incoming call's SDP is always treated as an offer, read from
                // description.sdp; the caller object with its identity is required.
                SessionDescription sdp = getSessionDescription(data, Type.OFFER);
                User from = getCaller(data);
                String callId = data.optString("callId", null);
                String transaction = data.optString("transaction", null);
                Map<String, String> appCustomData = getCustomData(data);
                String appInternalCustomDataJson = data.optString("internalCustomData", null);
                Map<String, String> appInternalCustomData = JsonParser.getMap(appInternalCustomDataJson);
                // Prefers callsConfigurationId, falls back to applicationId, and then to null.
                String callsConfigurationId = data.optString("callsConfigurationId", data.optString("applicationId", null));
                eventBus.post(new RTCIncomingApplicationCallEvent(callId, from.getIdentity(), from.getDisplayName(), callsConfigurationId, sdp, appCustomData, appInternalCustomData));
                // The ack is sent after the event is posted, with callId and transaction as read,
                // either of which may be null.
                ackEvent(callId, transaction);
                break;
            case "call_response":
                // isEarlyMedia is required and is passed along with the answer SDP.
                boolean isEarlyMedia = data.getBoolean("isEarlyMedia");
                eventBus.post(new RTCRemoteDescriptionEvent(getSessionDescription(data, Type.ANSWER), isEarlyMedia));
                break;
            case "call_accepted":
                eventBus.post(new RTCCallAcceptedEvent());
                break;
            case "ringing":
                eventBus.post(new RTCCallRingingEvent(getCustomData(data)));
                break;
            case "hangup":
                // The hangup status must carry id, name and description; unlike most error events
                // here, its real id is kept.
                JSONObject status = data.getJSONObject("status");
                eventBus.post(new RTCHangupEvent(
                        new ErrorCode(
                                status.getInt("id"),
                                status.getString("name"),
                                status.getString("description"))
                ));
                break;
            case "trickle_ice":
                // Carries either a candidate or an end-of-candidates marker; see
                // parseIceCandidate.
                eventBus.post(parseIceCandidate(data));
                break;
            case "joined_application_conference":
                // Each participant is mapped strictly, so one malformed entry aborts the whole
                // message and no event is posted.
                JSONArray participants = data.getJSONArray("participants");
                List<Participant> participantList = new ArrayList<>();
                for (int i = 0; i < participants.length(); i++) {
                    participantList.add(mapParticipant(participants.getJSONObject(i)));
                }

                eventBus.post(new RTCJoinedApplicationConferenceEvent(
                        data.getString("id"),
                        data.optString("name", null),
                        participantList,
                        getRecordingType(data.optString("recordingType", null))
                ));

                break;
            case "joined_video_call":
                eventBus.post(new RTCJoinedVideoCallEvent());
                break;
            case "joined_video_conference":
                eventBus.post(new RTCJoinedVideoConferenceEvent());
                break;
            case "join_video_call_error": {
                JSONObject callErrorStatus = data.getJSONObject("status");
                // Only name and description are read from this status; the id is always -1.
                ErrorCode errorCode = new ErrorCode(-1, callErrorStatus.getString("name"), callErrorStatus.getString("description"));
                eventBus.post(new RTCJoinVideoCallErrorEvent(errorCode));
                break;
            }
            case "join_video_conference_error": {
                JSONObject conferenceErrorStatus = data.getJSONObject("status");
                ErrorCode conferenceErrorCode = new ErrorCode(-1, conferenceErrorStatus.getString("name"), conferenceErrorStatus.getString("description"));
                eventBus.post(new RTCJoinVideoConferenceErrorEvent(conferenceErrorCode));
                break;
            }
            case "participant_joining":
                // Participant events need the full participant record: state, media flags,
                // endpoint and callId.
                eventBus.post(new ParticipantJoiningEvent(mapParticipant(data.getJSONObject("participant"))));
                break;
            case "participant_joined":
                eventBus.post(new ParticipantJoinedEvent(mapParticipant(data.getJSONObject("participant"))));
                break;
            case "participant_media_changed":
                JSONObject rawEndpoint = data.getJSONObject("endpoint");
                JSONObject rawMedia = data.getJSONObject("media");
                // Unlike mapParticipant, this accepts partial media, because any flag may be
                // absent.
                eventBus.post(createParticipantMediaChangedEvent(rawEndpoint, rawMedia));
                break;
            case "started_talking":
                eventBus.post(new RTCStartedTalkingEvent());
                break;
            case "stopped_talking":
                eventBus.post(new RTCStoppedTalkingEvent());
                break;
            case "participant_started_talking":
                // Talking and connection events for other participants carry only the endpoint.
                eventBus.post(new RTCParticipantStartedTalkingEvent(getEndpoint(data.getJSONObject("endpoint"))));
                break;
            case "participant_stopped_talking":
                eventBus.post(new RTCParticipantStoppedTalkingEvent(getEndpoint(data.getJSONObject("endpoint"))));
                break;
            case "participant_left":
                eventBus.post(new ParticipantLeftEvent(mapParticipant(data.getJSONObject("participant"))));
                break;
            case "participant_disconnected":
                eventBus.post(new RTCParticipantDisconnectedEvent(getEndpoint(data.getJSONObject("endpoint"))));
                break;
            case "participant_reconnected":
                eventBus.post(new RTCParticipantReconnectedEvent(getEndpoint(data.getJSONObject("endpoint"))));
                break;
            case "published_video_call":
                // Publish answers come back as SDP answers; subscribe and update results below are
                // treated as offers.
                eventBus.post(new RTCPublishedVideoCallEvent(getSessionDescription(data, Type.ANSWER)));
                break;
            case "published_video_conference":
                eventBus.post(new RTCPublishedVideoConferenceEvent(getSessionDescription(data, Type.ANSWER)));
                break;
            case "publish_video_call_error": {
                JSONObject publishVideoCallErrorStatus = data.getJSONObject("status");
                ErrorCode publishVideoCallErrorCode = new ErrorCode(-1, publishVideoCallErrorStatus.getString("name"), publishVideoCallErrorStatus.getString("description"));
                eventBus.post(new RTCPublishVideoCallErrorEvent(publishVideoCallErrorCode));
                break;
            }
            case "publish_video_conference_error": {
                JSONObject publishVideoConferenceErrorStatus = data.getJSONObject("status");
                ErrorCode publishVideoConferenceErrorCode = new ErrorCode(-1, publishVideoConferenceErrorStatus.getString("name"), publishVideoConferenceErrorStatus.getString("description"));
                eventBus.post(new RTCPublishVideoConferenceErrorEvent(publishVideoConferenceErrorCode));
                break;
            }
            case "unpublished_video_call":
                eventBus.post(new RTCUnpublishedVideoCallEvent());
                break;
            case "unpublished_video_conference":
                eventBus.post(new RTCUnpublishedVideoConferenceEvent());
                break;
            case "subscribed_video": {
                // "streams" is required here and throws if missing, while updated_video below
                // tolerates its absence.
                Map<String, ParticipantStream> participantStreams = mapParticipantStreams(data.getJSONObject("streams"));
                eventBus.post(new RTCSubscribedVideoEvent(participantStreams, getSessionDescription(data, Type.OFFER)));
                break;
            }
            case "subscribe_video_conference_error": {
                JSONObject subscribeVideoConferenceErrorStatus = data.getJSONObject("status");
                ErrorCode subscribeVideoConferenceErrorCode = new ErrorCode(-1, subscribeVideoConferenceErrorStatus.getString("name"), subscribeVideoConferenceErrorStatus.getString("description"));
                eventBus.post(new RTCSubscribeVideoConferenceErrorEvent(subscribeVideoConferenceErrorCode));
                break;
            }
            case "updated_video": {
                // A missing "streams" object gives a null map in the event.
                Map<String, ParticipantStream> updatedParticipantStreams = mapParticipantStreams(data.optJSONObject("streams"));
                eventBus.post(new RTCUpdatedVideoEvent(updatedParticipantStreams, getSessionDescription(data, Type.OFFER)));
                break;
            }
            case "left_application_conference":
                JSONObject leftApplicationStatus = data.getJSONObject("status");
                // Leaving the conference reports only name and description, with id -1.
                ErrorCode leftApplicationErrorCode = new ErrorCode(-1, leftApplicationStatus.getString("name"), leftApplicationStatus.getString("description"));
                eventBus.post(new RTCLeftApplicationConferenceEvent(leftApplicationErrorCode));
                break;
            case "dialog_created":
            case "dialog_established":
                // Both dialog events share the participant parsing; the event name is then checked
                // again to pick the event class.
                JSONArray dialogParticipants = data.getJSONArray("participants");
                List<Participant> dialogParticipantList = new ArrayList<>();
                for (int i = 0; i < dialogParticipants.length(); i++) {
                    dialogParticipantList.add(mapParticipant(dialogParticipants.getJSONObject(i)));
                }

                if (data.getString("event").equals("dialog_created")) {
                    eventBus.post(new RTCDialogCreatedEvent(
                            data.getString("id"),
                            dialogParticipantList,
                            getRecordingType(data.optString("recordingType", null))
                    ));
                } else {
                    eventBus.post(new RTCDialogEstablishedEvent(
                            data.getString("id"),
                            dialogParticipantList,
                            getRecordingType(data.optString("recordingType", null))
                    ));
                }
                break;
            case "dialog_finished":
            case "dialog_failed":
                JSONObject dialogStatus = data.getJSONObject("status");
                String event = data.getString("event");
                // Only dialog_failed reads the status id; dialog_finished uses -1 and needs no id
                // field.
                int errorCodeId = event.equals("dialog_failed") ? dialogStatus.getInt("id") : -1;
                ErrorCode dialogErrorCode = new ErrorCode(errorCodeId, dialogStatus.getString("name"), dialogStatus.getString("description"));
                if (event.equals("dialog_finished")) {
                    eventBus.post(new RTCDialogFinishedEvent(dialogErrorCode));
                } else {
                    eventBus.post(new RTCDialogFailedEvent(dialogErrorCode));
                }
                break;
            case "setup_data_channel":
                // Pairs the data channel id with an offer SDP.
                eventBus.post(new RTCSetupDataChannelEvent(data.getString("id"), getSessionDescription(data, Type.OFFER)));
                break;
            case "setup_data_channel_error": {
                JSONObject setupDataChannelErrorStatus = data.getJSONObject("status");
                // Unlike the video error events, this error keeps the status id from the message.
                ErrorCode setupDataChannelErrorCode = new ErrorCode(setupDataChannelErrorStatus.getInt("id"), setupDataChannelErrorStatus.getString("name"), setupDataChannelErrorStatus.getString("description"));
                eventBus.post(new RTCSetupDataChannelErrorEvent(setupDataChannelErrorCode));
                break;
            }
            case "participant_network_quality": {
                JSONObject jsonEndpoint = data.getJSONObject("endpoint");
                Endpoint endpoint = getEndpoint(jsonEndpoint);
                int score = data.getInt("networkQuality");
                // The raw integer score is converted by NetworkQuality.fromScore; the score's
                // range is not checked here.
                eventBus.post(new RTCParticipantNetworkQualityChangedEvent(endpoint, NetworkQuality.fromScore(score)));
                break;
            }
            case "call_recording_started":
                // recordingType is required in the recording-started events, and a name with no
                // RecordingType constant throws.
                eventBus.post(new RTCCallRecordingStartedEvent(RecordingType.valueOf(data.getString("recordingType"))));
                break;
            case "call_recording_stopped":
                eventBus.post(new RTCCallRecordingStoppedEvent());
                break;
            case "dialog_recording_started":
                eventBus.post(new RTCDialogRecordingStartedEvent(RecordingType.valueOf(data.getString("recordingType"))));
                break;
            case "dialog_recording_stopped":
                eventBus.post(new RTCDialogRecordingStoppedEvent());
                break;
            case "conference_recording_started":
                eventBus.post(new RTCConferenceRecordingStartedEvent(RecordingType.valueOf(data.getString("recordingType"))));
                break;
            case "conference_recording_stopped":
                eventBus.post(new RTCConferenceRecordingStoppedEvent());
                break;
            case "receiving_video_media":
                eventBus.post(new RTCReceivingVideoMediaEvent());
                break;

            case "call_reconnected":
                // callState is required, the conference and dialog states are optional and map to
                // null, and an answer SDP is required.
                eventBus.post(new RTCCallReconnectedEvent(
                        mapCallState(data.getJSONObject("callState")),
                        mapConferenceState(data.optJSONObject("conferenceState")),
                        mapDialogState(data.optJSONObject("dialogState")),
                        getSessionDescription(data, Type.ANSWER)
                ));
                break;
            case "role_changed":
                // getRole yields null for an unrecognised role type, and that null is posted in
                // the event.
                eventBus.post(new RTCRoleChangedEvent(getRole(data.getJSONObject("role"))));
                break;
            case "participant_role_changed":
                eventBus.post(new RTCParticipantRoleChangedEvent(mapParticipant(data.getJSONObject("participant"))));
                break;
            case "message_received":
                eventBus.post(new RTCMessageReceivedEvent(data.getString("message")));
                break;
            case "machine_detection_finished":
                // detectionResult is required; the confidence ratings and custom data are read
                // from optional keys.
                eventBus.post(new RTCMachineDetectionFinishedEvent(data.getString("detectionResult"), getConfidenceRating(data), getCustomData(data)));
                break;
            case "machine_detection_failed":
                // reason is optional; custom data is read the same way as in the finished case.
                eventBus.post(new RTCMachineDetectionFailedEvent(data.optString("reason"), getCustomData(data)));
                break;
        }
    }

    private RecordingType getRecordingType(String type) {
        // Converts with valueOf, so null passes through but an unknown name throws
        // IllegalArgumentException.
        return type != null ? RecordingType.valueOf(type) : null;
    }

    /**
     * Keys are the stream mids. Each value names the participant's identity and the video type.
     * Example: {"0":{"participant":"id1","type":X}} maps "0" to a stream whose participant has
     * only WebrtcEndpoint("id1"), and X must be a VideoType constant name. Null input returns
     * null, not an empty map.
     */
    private Map<String, ParticipantStream> mapParticipantStreams(JSONObject streams) throws JSONException {
        if (streams == null) {
            return null;
        }
        Map<String, ParticipantStream> participantStreamMap = new HashMap<>();
        Iterator<String> keys = streams.keys();
        while (keys.hasNext()) {
            String mid = keys.next();
            JSONObject content = streams.getJSONObject(mid);
            String identity = content.getString("participant");
            String type = content.getString("type");
            // The participant built here has only an endpoint with no display name; state and
            // media are not in the stream data.
            Participant participant = new Participant(new WebrtcEndpoint(identity));
            participantStreamMap.put(mid, new ParticipantStream(mid, participant, VideoType.valueOf(type)));
        }

        return participantStreamMap;
    }

    private RTCParticipantMediaChangedEvent createParticipantMediaChangedEvent(JSONObject rawEndpoint, JSONObject rawMedia) throws JSONException {
        JSONObject rawAudio = rawMedia.optJSONObject("audio");
        JSONObject rawVideo = rawMedia.optJSONObject("video");
        // Each flag is null when its sub-object or key is absent. Example:
        // {"audio":{"muted":true}} gives muted=true, deaf=null and blind=null.
        Boolean muted = rawAudio != null && rawAudio.has("muted") ? rawAudio.getBoolean("muted") : null;
        Boolean deaf = rawAudio != null && rawAudio.has("deaf") ? rawAudio.getBoolean("deaf") : null;
        Boolean blind = rawVideo != null && rawVideo.has("blind") ? rawVideo.getBoolean("blind") : null;
        Endpoint endpoint = getEndpoint(rawEndpoint);
        return new RTCParticipantMediaChangedEvent(endpoint, muted, deaf, blind);
    }

    /**
     * Strict mapping: state must be a ParticipantState name. media.audio.muted, media.audio.deaf,
     * media.video.blind, the endpoint and callId are all required. disconnected defaults to false,
     * and a missing role becomes null.
     */
    private Participant mapParticipant(JSONObject rawParticipant) throws JSONException {
        ParticipantState state = ParticipantState.valueOf(rawParticipant.getString("state"));
        JSONObject rawMedia = rawParticipant.getJSONObject("media");
        JSONObject rawAudio = rawMedia.getJSONObject("audio");
        JSONObject rawVideo = rawMedia.getJSONObject("video");
        Audio audio = new Audio(rawAudio.getBoolean("muted"), rawAudio.getBoolean("deaf"));
        Video video = new Video(rawVideo.getBoolean("blind"));
        ParticipantMedia media = new ParticipantMedia(audio, video);

        JSONObject rawEndpoint = rawParticipant.getJSONObject("endpoint");
        Endpoint endpoint = getEndpoint(rawEndpoint);
        boolean disconnected = rawParticipant.optBoolean("disconnected", false);
        String callId = rawParticipant.getString("callId");

        JSONObject rawRole = rawParticipant.optJSONObject("role");
        Role role = rawRole != null ? getRole(rawRole) : null;
        return new Participant(state, media, endpoint, disconnected, callId, role);
    }

    private Endpoint getEndpoint(JSONObject rawEndpoint) throws JSONException {
        String endpointType = rawEndpoint.getString("type");

        // Any type not listed, "SIP" included, falls to the default and must carry "username".
        switch (endpointType) {
            case "WEBRTC":
                return new WebrtcEndpoint(rawEndpoint.getString("identity"), rawEndpoint.optString("displayName", null));
            case "PHONE":
                return new PhoneEndpoint(rawEndpoint.getString("phoneNumber"));
            case "VIBER":
                return new ViberEndpoint(rawEndpoint.getString("phoneNumber"));
            case "WHATSAPP":
                return new WhatsAppEndpoint(rawEndpoint.getString("phoneNumber"));
            case "WEBSOCKET":
                // WEBSOCKET endpoints need both an identifier and a websocketEndpointConfigId.
                return new WebsocketEndpoint(rawEndpoint.getString("identifier"), rawEndpoint.getString("websocketEndpointConfigId"));
            default:
                return new SipEndpoint(rawEndpoint.getString("username"));
        }
    }

    private Role getRole(JSONObject rawRole) throws JSONException {
        // optString does not return null here, so the switch cannot throw; a missing or unlisted
        // type matches no case and the method returns null.
        String roleType = rawRole.optString("type");
        switch (roleType) {
            case "DEFAULT":
                return new DefaultRole();
            case "MONITOR":
                return new MonitorRole();
            case "LISTENER":
                return new ListenerRole();
            case "AUDITOR":
                return new AuditorRole();
            case "ADVISOR":
                // An ADVISOR role must carry an "advise" array, or the whole message fails.
                return new AdvisorRole(getAdvise(rawRole.getJSONArray("advise")));
        }
        return null;
    }

    /**
     * Copies the strings in array order; a non-string element throws.
     */
    private List<String> getAdvise(JSONArray adviseArray) throws JSONException {
        List<String> advise = new ArrayList<>();
        for (int i = 0; i < adviseArray.length(); i++) {
            advise.add(adviseArray.getString(i));
        }
        return advise;
    }

    /**
     * The caller object and its identity are required; displayName becomes null when absent.
     */
    private User getCaller(JSONObject data) throws JSONException {
        String identity = data.getJSONObject("caller").getString("identity");
        String displayName = data.getJSONObject("caller").optString("displayName", null);
        return new User(identity, displayName);
    }

    private Map<String, String> getCustomData(JSONObject data) {
        // customData is read as a string under that key and converted by JsonParser.getMap; when
        // the key is absent, null is handed over.
        String customDataJson = data.optString("customData", null);
        return JsonParser.getMap(customDataJson);
    }

    private SessionDescription getSessionDescription(JSONObject data, Type type) throws JSONException {
        // The SDP type comes from the caller's choice of Type, not from the message; only
        // description.sdp is read.
        return new SessionDescription(type, data.getJSONObject("description").getString("sdp"));
    }

    private void logMessage(JSONObject data, String message) throws JSONException {
        // Heartbeats are not logged; a message without "event" throws here, before handleMessage
        // reaches its switch.
        if (!data.getString("event").equals("heartbeat")) {
            // ICE server credentials are left out of the log
            String loggedMessage = message;
            if (data.has("iceServers")) {
                // Parses a second copy, so the data object used for dispatch still holds
                // iceServers for the "registered" handler.
                JSONObject redacted = new JSONObject(message);
                redacted.remove("iceServers");
                loggedMessage = redacted.toString();
            }
            LOGGER.info(String.format("[PORTUNUS] Received message: %s", loggedMessage));
            System.out.printf("[PORTUNUS] Received message: %s%n", loggedMessage);
        }
    }

    /**
     * Each of urls, username and credential becomes null when absent; urls is read as a single
     * string.
     */
    private List<IceServer> parseIceServers(JSONArray jsonIceServers) throws JSONException {
        List<IceServer> iceServers = new ArrayList<>();
        for (int i = 0; i < jsonIceServers.length(); i++) {
            JSONObject jsonIceServer = jsonIceServers.getJSONObject(i);

            String urls = jsonIceServer.has("urls") ? jsonIceServer.getString("urls") : null;
            String username = jsonIceServer.has("username") ? jsonIceServer.getString("username") : null;
            String credential = jsonIceServer.has("credential") ? jsonIceServer.getString("credential") : null;

            iceServers.add(new IceServer(urls, username, credential));
        }
        return iceServers;
    }

    private RTCTrickleIceEvent parseIceCandidate(JSONObject data) throws JSONException {
        // A true "completed" flag yields an empty event marking the end of candidates. A false or
        // absent flag requires sdpMid, sdpMLineIndex and candidate.
        if (data.has("completed") && data.getBoolean("completed")) {
            return new RTCTrickleIceEvent();
        }
        return new RTCTrickleIceEvent(new IceCandidate(
                data.getString("sdpMid"),
                data.getInt("sdpMLineIndex"),
                data.getString("candidate")
        ));
    }

    private CallReconnectState mapCallState(JSONObject data) {
        // An absent recordingType defaults to UNDEFINED, so the call state never carries null.
        // Example: {} gives CallReconnectState(UNDEFINED).
        return new CallReconnectState(getRecordingType(data.optString("recordingType", RecordingType.UNDEFINED.name())));
    }

    private ConferenceReconnectState mapConferenceState(JSONObject data) throws JSONException {
        // An absent conferenceState gives a null state instead of throwing.
        if (data == null) {
            return null;
        }
        JSONArray participants = data.getJSONArray("participants");
        List<Participant> participantList = new ArrayList<>();
        for (int i = 0; i < participants.length(); i++) {
            participantList.add(mapParticipant(participants.getJSONObject(i)));
        }

        return new ConferenceReconnectState(
                data.getString("id"),
                data.optString("name", null),
                participantList,
                getRecordingType(data.optString("recordingType", RecordingType.UNDEFINED.name())));
    }

    private DialogReconnectState mapDialogState(JSONObject data) throws JSONException {
        // An absent dialogState gives a null state; the participants are mapped as for
        // dialog_created.
        if (data == null) {
            return null;
        }
        JSONArray dialogParticipants = data.getJSONArray("participants");
        List<Participant> dialogParticipantList = new ArrayList<>();
        for (int i = 0; i < dialogParticipants.length(); i++) {
            dialogParticipantList.add(mapParticipant(dialogParticipants.getJSONObject(i)));
        }

        return new DialogReconnectState(
                data.getString("id"),
                dialogParticipantList,
                getRecordingType(data.optString("recordingType", RecordingType.UNDEFINED.name())));
    }

    private void ackEvent(String callId, String transaction) {
        // The acknowledgement request is built by RequestFactory and sent through the gateway.
        brarotroGateway.sendMessage(RequestFactory.ackEvent(callId, transaction));
    }

    private Map<String, Double> getConfidenceRating(JSONObject data) {
        // The confidenceRating string is converted to name-to-number pairs by
        // JsonParser.getNumberMap; absent, null is handed over.
        String confidenceRatingJson = data.optString("confidenceRating", null);
        return JsonParser.getNumberMap(confidenceRatingJson);
    }

}
