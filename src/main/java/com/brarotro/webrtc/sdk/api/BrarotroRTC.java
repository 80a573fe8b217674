package com.brarotro.webrtc.sdk.api;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brarotro.webrtc.sdk.api.call.ApplicationCall;
import com.brarotro.webrtc.sdk.api.call.Call;
import com.brarotro.webrtc.sdk.api.call.PhoneCall;
import com.brarotro.webrtc.sdk.api.call.RoomCall;
import com.brarotro.webrtc.sdk.api.call.ViberCall;
import com.brarotro.webrtc.sdk.api.call.WebrtcCall;
import com.brarotro.webrtc.sdk.api.event.listener.EventListener;
import com.brarotro.webrtc.sdk.api.event.listener.IncomingApplicationCallEventListener;
import com.brarotro.webrtc.sdk.api.event.listener.IncomingCallEventListener;
import com.brarotro.webrtc.sdk.api.exception.IllegalStatusException;
import com.brarotro.webrtc.sdk.api.exception.MissingPermissionsException;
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
import com.brarotro.webrtc.sdk.impl.DefaultBrarotroRTC;

import java.util.Map;
import java.util.logging.Level;

/**
 * Brarotro WebRTC sdk client.
 * Call {@link #getInstance()} to get the instance of the client.
 */
public interface BrarotroRTC {

    /**
     * Registers next incoming application call listener.
     * The method is to be used in conjunction with {@link #enablePushNotification(String, Context, String)}. After the method is called and the push notification received, any application call connected will interrupt the process.
     * The user state will be eventually changed to online. This method does not take into account any state changes and how the incoming call (if any) connects to the application. If you wish to react accordingly, see {@link #handleIncomingApplicationCall(Map, Context, IncomingApplicationCallEventListener)} method.
     * Calling this method does not do anything directly, it will only delay the execution until the event is received.
     * @param identifier mobile application identifier
     * @param context context needed to start an android service
     * @param listener event listener to consume the incoming call. After being called once, it will be discarded.
     */
    void registerForActiveConnection(@NonNull String identifier, @NonNull Context context, @Nullable IncomingApplicationCallEventListener listener);

    /**
     * Registers next incoming call listener.
     * The method is to be used in conjunction with {@link #enablePushNotification(String, Context, String)}. After the method is called and the push notification received, any voice/video call connected will interrupt the process.
     * The user state will be eventually changed to online. This method does not take into account any state changes and how the incoming call (if any) connects to the application. If you wish to react accordingly, see {@link #handleIncomingCall(Map, Context, IncomingCallEventListener)} method.
     * Calling this method does not do anything directly, it will only delay the execution until the event is received.
     * @param identifier mobile application identifier
     * @param context context needed to start an android service
     * @param listener event listener to consume the incoming call. After being called once, it will be discarded.
     */
    void registerForActiveConnection(@NonNull String identifier, @NonNull Context context, @Nullable IncomingCallEventListener listener);

    /**
     * Tries to enable push notifications.
     * If already registered the method will do nothing.
     * Since this is an asynchronous operation, an {@link EventListener} can be provided that will be notified once the process has been completed.
     *
     * @param identifier  mobile application identifier
     * @param context context needed to start an android service
     * @param pushToken token obtained from the firebase
     * @param listener optional listener to consume the result. After being called once, it will be discarded.
     * @throws IllegalArgumentException  thrown if any of the values have invalid input
     */
    void enablePushNotification(@NonNull String identifier, @NonNull Context context, @NonNull String pushToken, @Nullable EventListener<EnablePushNotificationResult> listener);

    /**
     * Enable push notifications.
     * @param identifier mobile application identifier
     * @param context context needed to start an android service
     * @param pushToken token obtained from the firebase
     */
    void enablePushNotification(@NonNull String identifier, @NonNull Context context, @NonNull String pushToken);
    /**
     * Forces push notification deregister. You also have to be in correct state for this method to take any effect.
     * @param identifier mobile application identifier
     * @param context context needed to work with the android service
     */
    void disablePushNotification(@NonNull String identifier, @NonNull Context context);

    /**
     * Create an application call with provided options.
     * @param request application call request info
     * @return new OutgoingApplicationCall instance
     * @throws IllegalStatusException if logged in
     * @throws MissingPermissionsException if required permissions are not granted
     */
    ApplicationCall callApplication(@NonNull CallApplicationRequest request) throws IllegalStatusException, MissingPermissionsException;

    /**
     * Create an application call with provided options.
     * @param request call request info
     * @param options optional call options
     * @return new OutgoingApplicationCall instance
     * @throws IllegalStatusException if logged in
     * @throws MissingPermissionsException if required permissions are not granted
     */
    ApplicationCall callApplication(@NonNull CallApplicationRequest request, @NonNull ApplicationCallOptions options) throws IllegalStatusException, MissingPermissionsException;


    /**
     * Create a WebRTC call with provided options.
     * @param request call request info
     * @return new WebrtcCall instance
     * @throws IllegalStatusException if already logged in
     * @throws MissingPermissionsException if required permissions are not granted
     */
    WebrtcCall callWebrtc(@NonNull CallWebrtcRequest request) throws IllegalStatusException, MissingPermissionsException;

    /**
     * Create a WebRTC call with provided options.
     * @param request call request info
     * @param options optional call options
     * @return new WebrtcCall instance
     * @throws IllegalStatusException if already logged in
     * @throws MissingPermissionsException if required permissions are not granted
     */
    WebrtcCall callWebrtc(@NonNull CallWebrtcRequest request, @NonNull WebrtcCallOptions options) throws IllegalStatusException, MissingPermissionsException;


    /**
     * Create a phone call with provided options.
     * @param request call request info
     * @return new PhoneCall instance
     * @throws IllegalStatusException if logged in
     * @throws MissingPermissionsException if required permissions are not granted
     */
    PhoneCall callPhone(@NonNull CallPhoneRequest request) throws IllegalStatusException, MissingPermissionsException;

    /**
     * Create a phone call with provided options.
     * @param request call request info
     * @param options optional call options
     * @return new PhoneCall instance
     * @throws IllegalStatusException if logged in
     * @throws MissingPermissionsException if required permissions are not granted
     */
    PhoneCall callPhone(@NonNull CallPhoneRequest request, @NonNull PhoneCallOptions options) throws IllegalStatusException, MissingPermissionsException;

    /**
     * Create a VIBER call with provided options.
     * @param request call request info
     * @return new ViberCall instance
     * @throws IllegalStatusException if logged in
     */
    ViberCall callViber(@NonNull CallViberRequest request) throws IllegalStatusException, MissingPermissionsException;


    /**
     * Create a VIBER call with provided options.
     * @param request call request info
     * @return new ViberCall instance
     * @throws IllegalStatusException if logged in
     */
    ViberCall callViber(@NonNull CallViberRequest request, @NonNull ViberCallOptions options) throws IllegalStatusException, MissingPermissionsException;

    /**
     * Join a room with provided options.
     *
     * @param request call request info
     * @return new RoomCall instance
     * @throws IllegalStatusException if already logged in
     * @throws MissingPermissionsException if required permissions are not granted
     */
    RoomCall joinRoom(@NonNull RoomRequest request) throws IllegalStatusException, MissingPermissionsException;

    /**
     * Join a room with provided options.
     *
     * @param request call request info
     * @return new RoomCall instance
     * @throws IllegalStatusException if already logged in
     * @throws MissingPermissionsException if required permissions are not granted
     */
    RoomCall joinRoom(@NonNull RoomRequest request, @NonNull RoomCallOptions options) throws IllegalStatusException, MissingPermissionsException;

    /**
     * A method to check if incoming data contains all the essentials to be treated as an incoming call.
     * Whether incoming call will actually occur depends on the business login of your users.
     * @param data incoming data dictionary.
     */
    boolean isIncomingCall(@Nullable Map<String, String> data);

    /**
     * A method to check if incoming data contains all the essentials to be treated as an incoming application call.
     * Whether incoming call will actually occur depends on the business login of your users.
     * @param data incoming data dictionary.
     */
    boolean isIncomingApplicationCall(@Nullable Map<String, String> data);

    /**
     * Handles the incoming call. This method should be used when the application is in background mode and a push notification arrives.
     * First it registers a internal listener for incoming call, passing the event itself to argument listener. The reason is to give the application a chance to preprocess the incoming call.
     * The incoming call event is required. If not provided, the method will do nothing. Whether incoming call will actually occur depends on the business login of your users.
     * An android service will be started which will keep the session open long enough to receive called events.
     * To check the result of the call, you have to listen to the state changes or method {@link BrarotroRTC#getActiveCall()}
     * The user state will remain online, meaning the call has been connected. Same effect can be achieved by calling the {@link #registerForActiveConnection(String, Context, IncomingCallEventListener)}
     * @param data incoming data dictionary.
     * @param context context needed to start an android service. This context will later be needed by SDK in various occasions, so if the context is a component, it should remain accessible.
     * @param callListener event listener that consumes the incoming call
     */
    void handleIncomingCall(@NonNull Map<String, String> data, @NonNull Context context, @NonNull IncomingCallEventListener callListener);

    /**
     * Handles the incoming application call. This method should be used when the application is in background mode and a push notification arrives.
     * First it registers a internal listener for incoming call, passing the event itself to argument listener. The reason is to give the application a chance to preprocess the incoming call.
     * The incoming call event is required. If not provided, the method will do nothing. Whether incoming call will actually occur depends on the business login of your users.
     * An android service will be started which will keep the session open long enough to receive called events.
     * To check the result of the call, you have to listen to the state changes or method {@link BrarotroRTC#getActiveApplicationCall()}
     * The user state will remain online, meaning the call has been connected. Same effect can be achieved by calling the {@link #registerForActiveConnection(String, Context, IncomingApplicationCallEventListener)}
     * @param data incoming data dictionary.
     * @param context context needed to start an android service. This context will later be needed by SDK in various occasions, so if the context is a component, it should remain accessible.
     * @param callListener event listener that consumes the incoming call
     */
    void handleIncomingApplicationCall(@NonNull Map<String, String> data, @NonNull Context context, @NonNull IncomingApplicationCallEventListener callListener);

    /**
     * Get last active call, offline or online, alive or dead.
     * To check if call exists and is able to receive invocations, check for nullity.
     * @return active call
     */
    @Nullable
    Call getActiveCall();

    /**
     * Get last active call, offline or online, alive or dead.
     * To check if call exists and is able to receive invocations, check for nullity.
     * @return active application call
     */
    @Nullable
    ApplicationCall getActiveApplicationCall();

    /**
     * Get last active call, offline or online, alive or dead.
     * To check if call exists and is able to receive invocations, check for nullity.
     * @return active call
     */
    @Nullable
    RoomCall getActiveRoomCall();

    /**
     * API entry point.
     * @return SDK client instance
     */
    @NonNull
    static BrarotroRTC getInstance() {
        // Entry point that hands back the object built by DefaultBrarotroRTC, so callers depend
        // only on this interface and never name the implementation class. The method is marked
        // @NonNull, so DefaultBrarotroRTC.getInstance() must never return null; callers chain calls
        // such as callWebrtc or enablePushNotification without a null check. Because the method is
        // static on the interface, it can be called without an existing instance.
        return DefaultBrarotroRTC.getInstance();
    }

    /**
     * Sets log level to print SDK logs.
     * @param level log level
     */
    static void setLogLevel(@Nullable Level level) {
        // Passes the level straight to DefaultBrarotroRTC without checking it. The parameter is
        // @Nullable, so null is a legal argument, and its meaning is left entirely to the
        // implementation. Being static, it can be called before getInstance(), so the level can be
        // set before any call is created.
        DefaultBrarotroRTC.setLogLevel(level);
    }
}
