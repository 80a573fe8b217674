/*
 * Turns a push notification payload into an incoming call, either an application call or a WebRTC
 * call, and then connects using the token the push carries. Both handlers run the same gate
 * sequence: refuse while any call is active, then require a token, a source identity and a callId,
 * logging and returning on the first one missing. On success they build the call, store it as the
 * active call, hand it to the caller's listener, keep the context and listener, and connect only
 * when no connection is open. The disconnect subscriber picks the disconnect variant by the
 * event's error code.
 */
package com.brarotro.webrtc.sdk.impl;

import android.content.Context;

import androidx.annotation.NonNull;

import com.brarotro.webrtc.sdk.api.call.IncomingWebrtcCall;
import com.brarotro.webrtc.sdk.api.event.listener.IncomingApplicationCallEventListener;
import com.brarotro.webrtc.sdk.api.event.listener.IncomingCallEventListener;
import com.brarotro.webrtc.sdk.api.event.rtc.IncomingApplicationCallEvent;
import com.brarotro.webrtc.sdk.api.event.rtc.IncomingWebrtcCallEvent;
import com.brarotro.webrtc.sdk.api.model.ErrorCode;
import com.brarotro.webrtc.sdk.impl.call.DefaultIncomingApplicationCall;
import com.brarotro.webrtc.sdk.impl.call.DefaultIncomingWebrtcCall;
import com.brarotro.webrtc.sdk.impl.event.rtc.RTCDisconnectEvent;
import com.brarotro.webrtc.sdk.impl.log.LogService;
import com.brarotro.webrtc.sdk.impl.model.User;
import com.brarotro.webrtc.sdk.impl.util.AccessToken;
import com.brarotro.webrtc.sdk.impl.util.JsonParser;
import com.brarotro.webrtc.sdk.impl.util.LegacyCustomDataUtil;
import com.brarotro.webrtc.sdk.logging.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.Subscribe;

public class PushBrarotroRTC extends DefaultBrarotroRTC {
    private static final Logger LOGGER = Logger.getLogger(PushBrarotroRTC.class.getName());

    /**
     * Missing fields never throw: each rejection is one log line and a return. Only null arguments
     * throw, as NullPointerException from requireNonNull.
     */
    @Override
    public synchronized void handleIncomingApplicationCall(@NonNull Map<String, String> payload, @NonNull Context context, @NonNull IncomingApplicationCallEventListener incomingApplicationCallEventListener) {
        Objects.requireNonNull(payload, "Parameter 'payload' cannot be null");
        Objects.requireNonNull(context, "Parameter 'context' cannot be null");
        Objects.requireNonNull(incomingApplicationCallEventListener, "Parameter 'incomingApplicationCallEventListener' cannot be null");

        // Both handlers are synchronized on the same instance, and a push that passes validation
        // leaves its call active, so a repeated or concurrent push is dropped here.
        if (isAnyCallActive()) {
            LOGGER.error(String.format("[PUSH BRAROTRO RTC] Received push while in call, nothing will be done. Payload: %s.", withoutToken(payload)));
            return;
        }

        String token = payload.get("token");
        if (token == null) {
            LOGGER.error(String.format("[PUSH BRAROTRO RTC] Received invalid push, no token present, nothing will be done. Payload: %s.", withoutToken(payload)));
            return;
        }
        // The log service gets the token as soon as one is present, before source, destination and
        // callId are checked, so even a push rejected below has already updated it.
        LogService.shared.setToken(new AccessToken(token));

        User source = getSource(payload);
        if (source == null) {
            LOGGER.error(String.format("[PUSH BRAROTRO RTC] Received invalid push, no identity present, nothing will be done. Payload: %s.", withoutToken(payload)));
            return;
        }

        // The callee identity comes from the token itself, not from the payload; a token whose
        // identity reads as null rejects the push.
        User destination = getDestination(token);
        if (destination == null) {
            LOGGER.error(String.format("[PUSH BRAROTRO RTC] Received invalid push, failed to get identity from token, nothing will be done. Payload: %s.", withoutToken(payload)));
            return;
        }

        String callId = payload.get("callId");
        if (callId == null) {
            LOGGER.error(String.format("[PUSH BRAROTRO RTC] Received invalid push, no callId present, nothing will be done. Payload: %s.", withoutToken(payload)));
            return;
        }

        // The newer key wins whenever it is present. With {applicationId: "a"} the id is "a"; with
        // {callsConfigurationId: "c", applicationId: "a"} it is "c". A callsConfigurationId key
        // mapped to null still wins and rejects the push, even if applicationId is set.
        String callsConfigurationId = payload.containsKey("callsConfigurationId") ? payload.get("callsConfigurationId") : payload.get("applicationId");
        if (callsConfigurationId == null) {
            LOGGER.error(String.format("[PUSH BRAROTRO RTC] Received invalid push, no callsConfigurationId present, nothing will be done. Payload: %s.", withoutToken(payload)));
            return;
        }

        String customDataJson = payload.get("customData");
        // customDataJson is null when the key is absent; whatever the parser returns is passed to
        // the event unchanged.
        Map<String, String> customData = JsonParser.getMap(customDataJson);

        DefaultIncomingApplicationCall defaultIncomingApplicationCall = new DefaultIncomingApplicationCall(
                brarotroGateway, eventBus, context, callId, source.getIdentity(), source.getDisplayName(), destination.getIdentity(), callsConfigurationId);
        // Stored before the listener runs, so isAnyCallActive already refuses further pushes while
        // the listener handles this one.
        activeApplicationCall = defaultIncomingApplicationCall;

        // The listener is called before the context and listener fields are updated and before
        // connect, so it receives the call even when the connect below is skipped.
        incomingApplicationCallEventListener.onIncomingApplicationCall(new IncomingApplicationCallEvent(defaultIncomingApplicationCall, customData));

        setContext(context);
        this.incomingApplicationCallEventListener = incomingApplicationCallEventListener;

        // An open connection is reused as is; the push token opens a new connection only when none
        // exists.
        if (isConnected()) {
            LOGGER.info("[PUSH BRAROTRO RTC] Already connected, skipping connect with push token.");
            return;
        }

        connect(new AccessToken(token));
    }

    /**
     * Follows the application-call path, but derives no destination from the token: the token goes
     * into the call object, and video is decided from internal custom data.
     */
    @Override
    public synchronized void handleIncomingCall(@NonNull Map<String, String> payload, @NonNull Context context, @NonNull IncomingCallEventListener incomingCallEventListener) {
        Objects.requireNonNull(payload, "Parameter 'payload' cannot be null");
        Objects.requireNonNull(context, "Parameter 'context' cannot be null");
        Objects.requireNonNull(incomingCallEventListener, "Parameter 'incomingCallEventListener' cannot be null");

        if (isAnyCallActive()) {
            LOGGER.error(String.format("[PUSH BRAROTRO RTC] Received push while in call, nothing will be done. Payload: %s.", withoutToken(payload)));
            return;
        }

        String token = payload.get("token");
        if (token == null) {
            LOGGER.error(String.format("[PUSH BRAROTRO RTC] Received invalid push, no token present, nothing will be done. Payload: %s.", withoutToken(payload)));
            return;
        }
        LogService.shared.setToken(new AccessToken(token));

        User source = getSource(payload);
        if (source == null) {
            LOGGER.error(String.format("[PUSH BRAROTRO RTC] Received invalid push, no identity present, nothing will be done. Payload: %s.", withoutToken(payload)));
            return;
        }

        String callId = payload.get("callId");
        if (callId == null) {
            LOGGER.error(String.format("[PUSH BRAROTRO RTC] Received invalid push, no callId present, nothing will be done. Payload: %s.", withoutToken(payload)));
            return;
        }

        String customDataJson = payload.get("customData");
        Map<String, String> customData = JsonParser.getMap(customDataJson);

        String internalCustomDataJson = payload.get("internalCustomData");
        Map<String, String> internalCustomData = JsonParser.getMap(internalCustomDataJson);
        // A null or an empty parse result selects the legacy path below. The original map is held
        // in legacyCustomData because customData is reassigned from it.
        if (internalCustomData == null || internalCustomData.isEmpty()) {
            Map<String, String> legacyCustomData = customData;
            /*
             * Legacy push: internal data is carried inside the client custom data
             */
            customData = LegacyCustomDataUtil.extractClientCustomData(legacyCustomData);
            internalCustomData = LegacyCustomDataUtil.extractInternalCustomData(legacyCustomData);
        }

        // Video is read after any legacy split, so a legacy push gets its flag from the extracted
        // internal part.
        IncomingWebrtcCall defaultIncomingWebrtcCall = new DefaultIncomingWebrtcCall(
                brarotroGateway, eventBus, context, callId, source.getIdentity(), source.getDisplayName(),
                token, hasRemoteVideo(internalCustomData));
        activeCall = defaultIncomingWebrtcCall;

        incomingCallEventListener.onIncomingWebrtcCall(new IncomingWebrtcCallEvent(defaultIncomingWebrtcCall, customData));

        setContext(context);
        this.incomingCallEventListener = incomingCallEventListener;

        if (isConnected()) {
            LOGGER.info("[PUSH BRAROTRO RTC] Already connected, skipping connect with push token.");
            return;
        }

        connect(new AccessToken(token));
    }

    @Subscribe
    @Override
    public synchronized void onRTCDisconnectEvent(RTCDisconnectEvent event) {
        LOGGER.info(String.format("[PUSH BRAROTRO RTC] Received %s", event));
        // Network errors call the disconnect overload with 3000. Every other error code, including
        // null, takes the no-argument one.
        if (event.getErrorCode() == ErrorCode.NETWORK_ERROR) {
            disconnect(3000);
        } else {
            disconnect();
        }
    }

    /**
     * Returns null only when the payload has no source; a missing displayName is passed through as
     * null.
     */
    private User getSource(@NonNull Map<String, String> pushPayload) {
        String identity = pushPayload.get("source");
        if (identity == null) {
            return null;
        }
        String displayName = pushPayload.get("displayName");
        return new User(identity, displayName);
    }

    private User getDestination(@NonNull String token) {
        AccessToken accessToken = new AccessToken(token);

        String identity = accessToken.getIdentity();
        if (identity == null) {
            return null;
        }
        String displayName = accessToken.getDisplayName();

        return new User(identity, displayName);
    }

    // Copy of the payload that is safe to log, with the access token masked
    private Map<String, String> withoutToken(@NonNull Map<String, String> pushPayload) {
        // Copying leaves the caller's map unchanged, and the mask is applied only when a token key
        // exists.
        Map<String, String> loggable = new HashMap<>(pushPayload);
        if (loggable.containsKey("token")) {
            loggable.put("token", "***");
        }
        return loggable;
    }

    private boolean isAnyCallActive() {
        return activeCall != null || activeApplicationCall != null;
    }

    private boolean hasRemoteVideo(@NonNull Map<String, String> internalCustomData) {
        // Only the exact string "true" counts: "TRUE", "1" or a missing key all give false.
        return Objects.equals(internalCustomData.get("isVideo"), "true");
    }
}
