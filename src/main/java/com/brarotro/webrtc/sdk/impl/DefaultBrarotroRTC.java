/*
 * Base implementation of the SDK entry point. It holds the process-wide singleton, validates and
 * starts outgoing application, WebRTC, phone, Viber and room calls, and keeps one slot each for
 * the active application call, generic call and room call. Each instance builds its own EventBus,
 * hands it to a gateway, and registers itself as a subscriber. Connection, disconnection,
 * incoming-call and hangup events posted on that bus therefore come back into the @Subscribe
 * handlers. Those handlers start a pending call once connected, turn disconnects into hangups,
 * route incoming calls by calls configuration id, and clear every active call on hangup. Instance
 * methods synchronize on the object, so call-state changes are serialized with event handling.
 */
package com.brarotro.webrtc.sdk.impl;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.PermissionChecker;

import com.brarotro.webrtc.sdk.api.BrarotroRTC;
import com.brarotro.webrtc.sdk.api.call.ApplicationCall;
import com.brarotro.webrtc.sdk.api.call.Call;
import com.brarotro.webrtc.sdk.api.call.PhoneCall;
import com.brarotro.webrtc.sdk.api.call.RoomCall;
import com.brarotro.webrtc.sdk.api.call.ViberCall;
import com.brarotro.webrtc.sdk.api.call.WebrtcCall;
import com.brarotro.webrtc.sdk.api.event.listener.EventListener;
import com.brarotro.webrtc.sdk.api.event.listener.IncomingApplicationCallEventListener;
import com.brarotro.webrtc.sdk.api.event.listener.IncomingCallEventListener;
import com.brarotro.webrtc.sdk.api.event.rtc.IncomingApplicationCallEvent;
import com.brarotro.webrtc.sdk.api.event.rtc.IncomingWebrtcCallEvent;
import com.brarotro.webrtc.sdk.api.exception.CallInProgressException;
import com.brarotro.webrtc.sdk.api.exception.ExpiredTokenException;
import com.brarotro.webrtc.sdk.api.exception.IllegalStatusException;
import com.brarotro.webrtc.sdk.api.exception.InvalidDestinationException;
import com.brarotro.webrtc.sdk.api.exception.InvalidTokenException;
import com.brarotro.webrtc.sdk.api.exception.MissingPermissionsException;
import com.brarotro.webrtc.sdk.api.exception.NoInternetConnectionException;
import com.brarotro.webrtc.sdk.api.model.ApplicationProperties;
import com.brarotro.webrtc.sdk.api.model.ErrorCode;
import com.brarotro.webrtc.sdk.api.model.push.EnablePushNotificationResult;
import com.brarotro.webrtc.sdk.api.options.ApplicationCallOptions;
import com.brarotro.webrtc.sdk.api.options.PhoneCallOptions;
import com.brarotro.webrtc.sdk.api.options.RoomCallOptions;
import com.brarotro.webrtc.sdk.api.options.ViberCallOptions;
import com.brarotro.webrtc.sdk.api.options.WebrtcCallOptions;
import com.brarotro.webrtc.sdk.api.request.CallApplicationRequest;
import com.brarotro.webrtc.sdk.api.request.CallPhoneRequest;
import com.brarotro.webrtc.sdk.api.request.CallViberRequest;
import com.brarotro.webrtc.sdk.api.request.CallWebrtcRequest;
import com.brarotro.webrtc.sdk.api.request.RoomRequest;
import com.brarotro.webrtc.sdk.impl.call.DefaultIncomingApplicationCall;
import com.brarotro.webrtc.sdk.impl.call.DefaultIncomingWebrtcCall;
import com.brarotro.webrtc.sdk.impl.call.DefaultOutgoingApplicationCall;
import com.brarotro.webrtc.sdk.impl.call.DefaultOutgoingPhoneCall;
import com.brarotro.webrtc.sdk.impl.call.DefaultOutgoingViberCall;
import com.brarotro.webrtc.sdk.impl.call.DefaultOutgoingWebrtcCall;
import com.brarotro.webrtc.sdk.impl.call.DefaultRoomCall;
import com.brarotro.webrtc.sdk.impl.event.call.RTCHangupEvent;
import com.brarotro.webrtc.sdk.impl.event.rtc.RTCConnectedEvent;
import com.brarotro.webrtc.sdk.impl.event.rtc.RTCDisconnectEvent;
import com.brarotro.webrtc.sdk.impl.event.rtc.RTCDisconnectedEvent;
import com.brarotro.webrtc.sdk.impl.event.rtc.RTCIncomingApplicationCallEvent;
import com.brarotro.webrtc.sdk.impl.event.rtc.RTCStartCallEvent;
import com.brarotro.webrtc.sdk.impl.gateway.Gateway;
import com.brarotro.webrtc.sdk.impl.gateway.BrarotroGateway;
import com.brarotro.webrtc.sdk.impl.push.PushRegistrationService;
import com.brarotro.webrtc.sdk.impl.util.AccessToken;
import com.brarotro.webrtc.sdk.impl.util.EventFactory;
import com.brarotro.webrtc.sdk.impl.util.LegacyCustomDataUtil;
import com.brarotro.webrtc.sdk.impl.util.ValidationUtil;
import com.brarotro.webrtc.sdk.logging.Logger;

import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.webrtc.SessionDescription;

/**
 * Abstract base with a protected constructor and protected state for subclasses. getInstance
 * supplies a PushBrarotroRTC, and registerForActiveConnection may swap in an
 * ActiveConnectionBrarotroRTC.
 */
public abstract class DefaultBrarotroRTC implements BrarotroRTC {

    private static final Logger LOGGER = Logger.getLogger(DefaultBrarotroRTC.class.getName());

    /**
     * Identities are 3 to 64 characters of letters, digits, or - _ + = / . so "alice" matches.
     * "ab" (too short) and "a b" (contains a space) are rejected.
     */
    private static final Pattern IDENTITY_PATTERN = Pattern.compile("^[\\p{L}\\p{N}\\-_+=/.]{3,64}$");
    /**
     * Room names use the same character set as identities but may be up to 250 characters long.
     */
    private static final Pattern CONFERENCE_ID_PATTERN = Pattern.compile("^[\\p{L}\\p{N}\\-_+=/.]{3,250}$");
    /**
     * Accepts an optional leading plus followed by at least one digit. "+4412345" matches, while
     * "+" and "44-12" do not. \p{N} also admits non-ASCII digits.
     */
    private static final Pattern PHONE_NUMBER_PATTERN = Pattern.compile("^[+]?[\\p{N}]+$");

    /**
     * Created lazily as PushBrarotroRTC; registerForActiveConnection can replace it.
     */
    @Nullable
    private static BrarotroRTC instance; // Singleton instance

    /**
     * Built per instance with EventBus.builder() rather than the shared default bus. Events of one
     * instance therefore never reach another, such as a replaced push-mode instance.
     */
    @NonNull
    protected final EventBus eventBus;
    /**
     * Created in the constructor with this instance and its bus. All connect, disconnect and
     * connection-state calls delegate to it.
     */
    @NonNull
    protected final Gateway brarotroGateway;

    /**
     * Null unless a subclass sets it. When null, an incoming application call is still stored as
     * active but no one is notified.
     */
    @Nullable
    protected IncomingApplicationCallEventListener incomingApplicationCallEventListener;
    /**
     * Null unless a subclass sets it. When null, an incoming WebRTC call is still stored in
     * activeCall without notification.
     */
    @Nullable
    protected IncomingCallEventListener incomingCallEventListener;
    /**
     * At most one call per slot. While any of the three slots is non-null, callApplication refuses
     * to start with CallInProgressException, and onRTCHangupEvent clears all three together.
     */
    @Nullable
    protected ApplicationCall activeApplicationCall;
    @Nullable
    protected Call activeCall;
    @Nullable
    protected RoomCall activeRoomCall;

    /**
     * Set through setContext or enablePushNotification, and may still be null. It is handed to
     * EventFactory when incoming calls are built.
     */
    @Nullable
    private Context context;

    protected DefaultBrarotroRTC() {
        eventBus = EventBus.builder().build();
        brarotroGateway = new BrarotroGateway(eventBus, this);
        eventBus.register(this);
    }

    /**
     * Locks on the class, so concurrent first calls create exactly one PushBrarotroRTC.
     */
    @NonNull
    public static synchronized BrarotroRTC getInstance() {
        if (instance == null) {
            instance = new PushBrarotroRTC();
        }
        return instance;
    }

    /**
     * Changes the level of the single static logger, so it applies to every instance. The argument
     * is passed through even when null.
     */
    public static synchronized void setLogLevel(@Nullable Level level) {
        LOGGER.setLogLevel(level);
    }

    public synchronized void disconnect() {
        brarotroGateway.disconnect();
    }

    public synchronized void disconnect(int closeCode) {
        brarotroGateway.disconnect(closeCode);
    }

    public synchronized boolean isConnected() {
        return brarotroGateway.isConnected();
    }

    /**
     * Connects immediately with the given token; kept protected for subclasses.
     */
    protected void connect(AccessToken token) {
        brarotroGateway.connect(token);
    }

    /**
     * Used by startCall when an outgoing application call needs a connection first.
     */
    protected void connectWithTimeout(AccessToken token) {
        brarotroGateway.connectWithTimeout(token);
    }

    /**
     * Convenience overload that registers without a result listener.
     */
    @Override
    public synchronized void enablePushNotification(@NonNull String token, @NonNull Context context, @NonNull String pushConfigId) {
        enablePushNotification(token, context, pushConfigId, null);
    }

    @Override
    public synchronized void enablePushNotification(@NonNull String token, @NonNull Context context, @NonNull String pushConfigId,
                                                    @Nullable EventListener<EnablePushNotificationResult> listener) {
        Objects.requireNonNull(token, "Parameter 'token' cannot be null");
        Objects.requireNonNull(context, "Parameter 'context' cannot be null");
        // Stored before registering, so incoming calls built later by EventFactory get this
        // context.
        setContext(context);
        PushRegistrationService.registerForPush(token, pushConfigId, context, listener);
    }

    @Override
    public synchronized void disablePushNotification(@NonNull String token, @NonNull Context context) {
        Objects.requireNonNull(token, "Parameter 'token' cannot be null");
        Objects.requireNonNull(context, "Parameter 'context' cannot be null");
        PushRegistrationService.unregisterFromPush(token, context);
    }

    @Override
    public synchronized void registerForActiveConnection(@NonNull String token, @NonNull Context context, @Nullable IncomingCallEventListener incomingCallEventListener) {
        Objects.requireNonNull(token, "Parameter 'token' cannot be null");
        Objects.requireNonNull(context, "Parameter 'context' cannot be null");
        // Only a push-mode instance is swapped for an ActiveConnectionBrarotroRTC. If the singleton
        // is already an active-connection instance, the call does nothing, and the new token and
        // listener are not applied.
        if (instance instanceof PushBrarotroRTC) {
            instance = new ActiveConnectionBrarotroRTC(token, context, incomingCallEventListener);
        }
    }

    @Override
    public synchronized void registerForActiveConnection(@NonNull String token, @NonNull Context context, @Nullable IncomingApplicationCallEventListener incomingApplicationCallEventListener) {
        Objects.requireNonNull(token, "Parameter 'token' cannot be null");
        Objects.requireNonNull(context, "Parameter 'context' cannot be null");
        if (instance instanceof PushBrarotroRTC) {
            instance = new ActiveConnectionBrarotroRTC(token, context, incomingApplicationCallEventListener);
        }
    }

    @Override
    public synchronized ApplicationCall callApplication(@NonNull CallApplicationRequest callApplicationRequest) throws MissingPermissionsException, IllegalStatusException {
        return callApplication(callApplicationRequest, ApplicationCallOptions.builder().build());
    }

    /**
     * Checks run in the order null checks, validate, then custom data. Custom data is validated
     * only when non-empty, so an empty map skips ValidationUtil entirely.
     */
    @Override
    public synchronized ApplicationCall callApplication(@NonNull CallApplicationRequest callApplicationRequest, @NonNull ApplicationCallOptions applicationCallOptions) throws IllegalStatusException, MissingPermissionsException {
        Objects.requireNonNull(callApplicationRequest, "Parameter 'callApplicationRequest' cannot be null");
        Objects.requireNonNull(applicationCallOptions, "Parameter 'applicationCallOptions' cannot be null");
        validate(callApplicationRequest, applicationCallOptions.isVideo());
        if (!applicationCallOptions.getCustomData().isEmpty()) {
            ValidationUtil.validateCustomData(applicationCallOptions.getCustomData());
        }
        // The call is stored before startCall. If a connection has to be opened first,
        // onRTCConnectedEvent then sees a non-null slot and posts the start event.
        activeApplicationCall = new DefaultOutgoingApplicationCall(
            brarotroGateway,
            eventBus,
            callApplicationRequest,
            applicationCallOptions,
            getSource(callApplicationRequest));
        // The token was already checked by validate, so the AccessToken built here and in
        // getSource parses the same string.
        startCall(callApplicationRequest.getToken());
        return activeApplicationCall;
    }

    @Override
    public synchronized WebrtcCall callWebrtc(@NonNull CallWebrtcRequest callWebrtcRequest) throws IllegalStatusException, MissingPermissionsException {
        return callWebrtc(callWebrtcRequest, WebrtcCallOptions.builder().build());
    }

    @Override
    public synchronized WebrtcCall callWebrtc(@NonNull CallWebrtcRequest callWebrtcRequest, @NonNull WebrtcCallOptions webrtcCallOptions) throws IllegalStatusException, MissingPermissionsException {
        Objects.requireNonNull(callWebrtcRequest, "Parameter 'callWebrtcRequest' cannot be null");
        Objects.requireNonNull(webrtcCallOptions, "Parameter 'webrtcCallOptions' cannot be null");
        validateDestination(callWebrtcRequest.getDestination(), IDENTITY_PATTERN);
        activeCall = new DefaultOutgoingWebrtcCall(this, callWebrtcRequest, webrtcCallOptions);
        // Clears the application slot so that only one kind of generic or application call is
        // tracked after an outgoing call is placed.
        activeApplicationCall = null;
        return (WebrtcCall) activeCall;
    }

    @Override
    public synchronized PhoneCall callPhone(@NonNull CallPhoneRequest callPhoneRequest) throws IllegalStatusException, MissingPermissionsException {
        return callPhone(callPhoneRequest, PhoneCallOptions.builder().build());
    }

    @Override
    public synchronized PhoneCall callPhone(@NonNull CallPhoneRequest callPhoneRequest, @NonNull PhoneCallOptions phoneCallOptions) throws IllegalStatusException, MissingPermissionsException {
        Objects.requireNonNull(callPhoneRequest, "Parameter 'callPhoneRequest' cannot be null");
        Objects.requireNonNull(phoneCallOptions, "Parameter 'phoneCallOptions' cannot be null");
        validateDestination(callPhoneRequest.getDestination(), PHONE_NUMBER_PATTERN);
        activeCall = new DefaultOutgoingPhoneCall(this, callPhoneRequest, phoneCallOptions);
        activeApplicationCall = null;
        return (PhoneCall) activeCall;
    }

    @Override
    public synchronized ViberCall callViber(@NonNull CallViberRequest callViberRequest) throws IllegalStatusException, MissingPermissionsException {
        return callViber(callViberRequest, ViberCallOptions.builder().build());
    }

    @Override
    public synchronized ViberCall callViber(@NonNull CallViberRequest callViberRequest, @NonNull ViberCallOptions viberCallOptions) throws IllegalStatusException, MissingPermissionsException {
        Objects.requireNonNull(callViberRequest, "Parameter 'callViberRequest' cannot be null");
        Objects.requireNonNull(viberCallOptions, "Parameter 'viberCallOptions' cannot be null");
        validateDestination(callViberRequest.getDestination(), PHONE_NUMBER_PATTERN);
        activeCall = new DefaultOutgoingViberCall(this, callViberRequest, viberCallOptions);
        activeApplicationCall = null;
        return (ViberCall) activeCall;
    }

    @Override
    public synchronized RoomCall joinRoom(@NonNull RoomRequest request) throws IllegalStatusException, MissingPermissionsException {
        return joinRoom(request, RoomCallOptions.builder().build());
    }

    @Override
    public synchronized RoomCall joinRoom(@NonNull RoomRequest request, @NonNull RoomCallOptions options) throws IllegalStatusException, MissingPermissionsException {
        Objects.requireNonNull(request, "Parameter 'request' cannot be null");
        Objects.requireNonNull(options, "Parameter 'options' cannot be null");
        validateDestination(request.getRoomName(), CONFERENCE_ID_PATTERN);
        activeRoomCall = new DefaultRoomCall(this, request, options);
        activeApplicationCall = null;
        return activeRoomCall;
    }

    @Override
    public synchronized boolean isIncomingCall(@Nullable Map<String, String> payload) {
        if (null == payload) {
            return false;
        }
        return Boolean.parseBoolean(payload.get("BrarotroRTCCall")) &&
            "INBOUND_APPLICATION".equals(payload.get("callType")) &&
            isCallsConfigurationIdWebrtc(payload);
    }

    @Override
    public synchronized boolean isIncomingApplicationCall(@Nullable Map<String, String> payload) {
        if (null == payload) {
            return false;
        }
        return Boolean.parseBoolean(payload.get("BrarotroRTCCall")) &&
            "INBOUND_APPLICATION".equals(payload.get("callType")) &&
            !isCallsConfigurationIdWebrtc(payload);
    }

    public synchronized void setContext(@NonNull Context context) {
        this.context = context;
    }

    @Nullable
    @Override
    public synchronized ApplicationCall getActiveApplicationCall() {
        return activeApplicationCall;
    }

    @Nullable
    @Override
    public synchronized Call getActiveCall() {
        return activeCall;
    }

    @Nullable
    @Override
    public synchronized RoomCall getActiveRoomCall() {
        return activeRoomCall;
    }

    /**
     * Empty in this class. Incoming calls that arrive over the event bus go through the private
     * handleIncomingApplicationCall(RTCIncomingApplicationCallEvent) instead.
     */
    @Override
    public synchronized void handleIncomingApplicationCall(
        @NonNull Map<String, String> payload,
        @NonNull Context context,
        @NonNull IncomingApplicationCallEventListener incomingApplicationCallEventListener
    ) {
    }

    /**
     * Empty in this class. Bus-delivered incoming calls use the private
     * handleIncomingCall(RTCIncomingApplicationCallEvent).
     */
    @Override
    public synchronized void handleIncomingCall(
        @NonNull Map<String, String> payload,
        @NonNull Context context,
        @NonNull IncomingCallEventListener incomingCallEventListener
    ) {
    }

    @Subscribe
    public synchronized void onRTCConnectedEvent(RTCConnectedEvent event) {
        LOGGER.info(String.format("[BRAROTRO RTC] Received %s", event));
        if (activeApplicationCall != null || activeCall != null || activeRoomCall != null) {
            eventBus.post(new RTCStartCallEvent());
        }
    }

    @Subscribe
    public synchronized void onRTCDisconnectedEvent(RTCDisconnectedEvent event) {
        LOGGER.info(String.format("[BRAROTRO RTC] Received %s", event));
        if (activeApplicationCall != null || activeCall != null || activeRoomCall != null) {
            LOGGER.info(String.format("There is an active call, posting hangup %s %s %s", activeApplicationCall, activeCall, activeRoomCall));
            if (event != null && event.getCode() == 4000) {
                eventBus.post(new RTCHangupEvent(ErrorCode.NORMAL_HANGUP));
            } else {
                eventBus.post(new RTCHangupEvent(ErrorCode.NETWORK_ERROR));
            }
        }
    }

    @Subscribe
    public synchronized void onRTCIncomingApplicationCallEvent(RTCIncomingApplicationCallEvent event) {
        LOGGER.info(String.format("[BRAROTRO RTC] Received %s", event));
        if (ApplicationProperties.WEBRTC_CALLS_CONFIGURATION_ID
            .getValue()
            .equalsIgnoreCase(event.getCallsConfigurationId())) {
            handleIncomingCall(event);
        } else {
            handleIncomingApplicationCall(event);
        }
    }

    @Subscribe
    public synchronized void onRTCHangupEvent(RTCHangupEvent event) {
        LOGGER.info(String.format("[BRAROTRO RTC] Received %s", event));
        activeApplicationCall = null;
        activeCall = null;
        activeRoomCall = null;
    }

    @Subscribe
    public synchronized void onRTCDisconnectEvent(RTCDisconnectEvent event) {
        LOGGER.info(String.format("[BRAROTRO RTC] Received %s", event));

        eventBus.post(new RTCHangupEvent(event.getErrorCode()));
    }

    /**
     * When already connected, the start event goes out at once. Otherwise the connection is opened
     * and onRTCConnectedEvent posts the start event later.
     */
    private void startCall(String token) {
        if (isConnected()) {
            eventBus.post(new RTCStartCallEvent());
        } else {
            connectWithTimeout(new AccessToken(token));
        }
    }

    /**
     * The cheapest state check runs first. Then come network, permissions (audio, plus camera when
     * video is set) and finally token parsing. The first failure throws, and later checks do not
     * run.
     */
    private void validate(CallApplicationRequest callApplicationRequest, boolean video) throws IllegalStatusException, MissingPermissionsException {
        checkIfAnythingIsActive();
        validateNetworkStatus(callApplicationRequest.getContext());
        validatePermissions(callApplicationRequest.getContext(), video);
        validateToken(callApplicationRequest.getToken());
    }

    /**
     * Any of the three slots blocks a new application call, including a room call or an incoming
     * WebRTC call.
     */
    private void checkIfAnythingIsActive() throws IllegalStatusException {
        if (activeApplicationCall != null || activeCall != null || activeRoomCall != null) {
            throw new CallInProgressException("Call already in progress.");
        }
    }

    /**
     * From API 23 the active network must exist and report Wi-Fi, cellular or Ethernet transport.
     * Older versions accept any active network that is connected or still connecting.
     */
    private void validateNetworkStatus(Context context) throws IllegalStatusException {
        Application application = (Application) context.getApplicationContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network nw = connectivityManager.getActiveNetwork();
            if (nw == null) {
                throw new NoInternetConnectionException("No internet connection.");
            }
            NetworkCapabilities actNw = connectivityManager.getNetworkCapabilities(nw);
            //It is possible for this to be null if the network is lost.
            if (actNw == null || (!actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                && !actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                && !actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) {
                throw new NoInternetConnectionException("No internet connection.");
            }
        } else {
            // The deprecated NetworkInfo API is reached only below API 23, where getActiveNetwork
            // is unavailable.
            @SuppressWarnings("deprecation")
            NetworkInfo nwInfo = connectivityManager.getActiveNetworkInfo();
            if (nwInfo == null || !nwInfo.isConnectedOrConnecting()) {
                throw new NoInternetConnectionException("No internet connection.");
            }
        }
    }

    /**
     * RECORD_AUDIO is always required and is checked first, so a caller missing both permissions
     * learns only about audio. CAMERA is checked only for video calls.
     */
    private void validatePermissions(Context context, boolean video) throws MissingPermissionsException {
        if (PackageManager.PERMISSION_GRANTED != PermissionChecker.checkCallingOrSelfPermission(context, android.Manifest.permission.RECORD_AUDIO)) {
            throw new MissingPermissionsException(android.Manifest.permission.RECORD_AUDIO);
        }
        if (video && PackageManager.PERMISSION_GRANTED != PermissionChecker.checkCallingOrSelfPermission(context, android.Manifest.permission.CAMERA)) {
            throw new MissingPermissionsException(android.Manifest.permission.CAMERA);
        }
    }

    /**
     * Expiration is compared in seconds. With an expiration of 1000, a clock of 1,000,999 ms gives
     * 1000, which is still valid, while 1,001,000 ms gives 1001 > 1000 and is reported as expired.
     * A token whose identity cannot be read fails first as invalid.
     */
    private void validateToken(@NonNull String token) throws IllegalStatusException {
        AccessToken accessToken = new AccessToken(token);
        if (null == accessToken.getIdentity()) {
            throw new InvalidTokenException("Invalid token.");
        }
        if (System.currentTimeMillis() / 1000L > accessToken.getExpiration()) {
            throw new ExpiredTokenException("Expired token.");
        }
    }

    /**
     * matches() requires the whole string to fit the pattern, so a valid prefix followed by extra
     * characters is rejected. A null destination makes Pattern.matcher throw NullPointerException.
     */
    private void validateDestination(String destination, Pattern destinationPattern) throws IllegalStatusException {
        if (!destinationPattern.matcher(destination).matches()) {
            throw new InvalidDestinationException("Invalid destination.");
        }
    }

    /**
     * The caller's identity from the token becomes the source of the outgoing application call.
     */
    private String getSource(CallApplicationRequest callApplicationRequest) {
        return new AccessToken(callApplicationRequest.getToken()).getIdentity();
    }

    /**
     * If the event carries the id of the call already held, only its remote description is
     * updated. Otherwise a new incoming call replaces the slot.
     */
    private void handleIncomingApplicationCall(RTCIncomingApplicationCallEvent event) {
        if (activeApplicationCall != null && activeApplicationCall.id().equals(event.getCallId())) {
            setIncomingApplicationCallRemoteDescription(event.getSessionDescription());
        } else {
            emitIncomingApplicationCallEvent(event);
        }
    }

    /**
     * The slot is set before the listener runs, so the listener already sees it through
     * getActiveApplicationCall.
     */
    private void emitIncomingApplicationCallEvent(RTCIncomingApplicationCallEvent event) {
        IncomingApplicationCallEvent incomingApplicationCallEvent = EventFactory.incomingApplicationCall(event, brarotroGateway, context, eventBus);
        activeApplicationCall = incomingApplicationCallEvent.getIncomingApplicationCall();
        if (incomingApplicationCallEventListener != null) {
            incomingApplicationCallEventListener.onIncomingApplicationCall(incomingApplicationCallEvent);
        }
    }

    /**
     * Casts the held application call to the incoming implementation; a null slot is skipped.
     */
    private void setIncomingApplicationCallRemoteDescription(SessionDescription sessionDescription) {
        LOGGER.warn("Application call is already initialized.");
        DefaultIncomingApplicationCall defaultIncomingApplicationCall = (DefaultIncomingApplicationCall) activeApplicationCall;
        if (defaultIncomingApplicationCall != null) {
            defaultIncomingApplicationCall.setRemoteDescription(sessionDescription);
        }
    }

    /**
     * When the event has no separate internal custom data, both maps are split out of the legacy
     * custom data. Only calls whose internal "type" is "webrtc" (any case) are handled, and other
     * types are dropped.
     */
    private void handleIncomingCall(RTCIncomingApplicationCallEvent event) {
        Map<String, String> customData = event.getCustomData();
        Map<String, String> internalCustomData = event.getInternalCustomData();
        if (internalCustomData == null) {
            internalCustomData = LegacyCustomDataUtil.extractInternalCustomData(customData);
            customData = LegacyCustomDataUtil.extractClientCustomData(customData);
        }
        // Reads the type from the internal map, which is non-null after the legacy extraction
        // above.
        String callType = internalCustomData.get("type");
        if (callType != null && callType.equalsIgnoreCase("webrtc")) {
            if (activeCall != null && activeCall.id().equals(event.getCallId())) {
                setIncomingWebrtcCallRemoteDescription(event.getSessionDescription());
            } else {
                IncomingWebrtcCallEvent incomingWebrtcCallEvent = EventFactory.incomingWebrtcCallEvent(event, brarotroGateway, context, eventBus, customData, internalCustomData);
                emitIncomingWebrtcCallEvent(incomingWebrtcCallEvent);
            }
        }
    }

    /**
     * Stores the new call before notifying, mirroring emitIncomingApplicationCallEvent, so a
     * listener can query getActiveCall.
     */
    private void emitIncomingWebrtcCallEvent(IncomingWebrtcCallEvent event) {
        activeCall = event.getIncomingWebrtcCall();
        if (incomingCallEventListener != null) {
            incomingCallEventListener.onIncomingWebrtcCall(event);
        }
    }

    /**
     * Same pattern as the application-call variant, applied to the activeCall slot.
     */
    private void setIncomingWebrtcCallRemoteDescription(SessionDescription sessionDescription) {
        LOGGER.warn("Call is already initialized.");
        DefaultIncomingWebrtcCall defaultIncomingWebrtcCall = (DefaultIncomingWebrtcCall) activeCall;
        if (defaultIncomingWebrtcCall != null) {
            defaultIncomingWebrtcCall.setRemoteDescription(sessionDescription);
        }
    }

    /**
     * A missing callsConfigurationId gives null, which equalsIgnoreCase treats as no match, so the
     * payload counts as an application call.
     */
    private boolean isCallsConfigurationIdWebrtc(Map<String, String> payload) {
        String callsConfigurationId = payload.get("callsConfigurationId");
        return ApplicationProperties
            .WEBRTC_CALLS_CONFIGURATION_ID
            .getValue()
            .equalsIgnoreCase(callsConfigurationId);
    }
}
