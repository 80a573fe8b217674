/*
 * Registers, updates and removes this device's push token with a remote push-registration service,
 * and keeps the last accepted token in private SharedPreferences. The public entry points hand
 * their network work to the backend thread through Runner, because the private helpers run
 * Retrofit calls synchronously with execute(). Registration fetches the token from Firebase
 * Messaging and saves it. Unregistering deletes the stored token on the server and then locally. A
 * Firebase token change sends the stored old token together with the new one. Each request builds
 * its client for the location read from an AccessToken.
 */
package com.brarotro.webrtc.sdk.impl.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessaging;
import com.brarotro.webrtc.sdk.api.event.listener.EventListener;
import com.brarotro.webrtc.sdk.api.model.push.EnablePushNotificationResult;
import com.brarotro.webrtc.sdk.api.model.push.Status;
import com.brarotro.webrtc.sdk.impl.util.AccessToken;
import com.brarotro.webrtc.sdk.impl.util.Runner;
import com.brarotro.webrtc.sdk.logging.Logger;

import java.io.IOException;
import java.util.Locale;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class PushRegistrationService {

    private static final Logger LOGGER = Logger.getLogger(PushRegistrationService.class.getName());
    /**
     * Names both the preferences file and the key inside it; the value is the token last saved or
     * updated successfully.
     */
    private static final String OLD_DEVICE_TOKEN_PREF = "com.brarotro.brarotro-rtc.OLD_DEVICE_TOKEN";

    private PushRegistrationService() {
        throw new IllegalStateException("Cannot instantiate PushRegistrationService class");
    }

    /**
     * Runs asynchronously: the Firebase token arrives in a completion listener, which moves to the
     * backend thread before registering. The outcome reaches callback, which may be null, from
     * that thread.
     */
    public static void registerForPush(String authenticationToken,
                                       String pushConfigId,
                                       Context applicationContext,
                                       EventListener<EnablePushNotificationResult> callback) {
        LOGGER.info("[FCM] Registering user for push.");
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> Runner.runOnBackendThread(() -> {
                    // A null token ends here with an ERROR result and no request.
                    if (task.getResult() == null) {
                        String errorMessage = "Could not obtain Firebase device token.";
                        LOGGER.error(String.format("[FCM] %s", errorMessage));
                        sendResult(callback, Status.ERROR, errorMessage);
                        return;
                    }
                    String deviceToken = task.getResult();
                    registerDeviceToken(authenticationToken, applicationContext, deviceToken, pushConfigId, callback);
                }));
    }

    public static void unregisterFromPush(String authenticationToken,
                                          Context applicationContext) {
        String authentication = String.format("Bearer %s", authenticationToken);

        String deviceToken = getTokenFromSharedPreferences(applicationContext);
        // With no stored token, no request is sent at all, and the method reports nothing either
        // way.
        if (deviceToken == null) {
            return;
        }

        Runner.runOnBackendThread(() ->
                deletePushRegistration(authentication, deviceToken, applicationContext, authenticationToken));
    }

    /**
     * FcmTokenRefresher calls this when Firebase issues a new token, and the request runs on the
     * backend thread.
     */
    public static void updatePushRegistration(Context applicationContext, String newToken) {
        LOGGER.info(String.format("[FCM] Updating token registration, NEW one: [%s].", newToken));
        Runner.runOnBackendThread(() -> updateDeviceToken(applicationContext, newToken));
    }

    /**
     * Runs on the backend thread and blocks on execute(). A 2xx reply stores the token and reports
     * SUCCESS. A non-2xx reply or an IOException reports ERROR and leaves the stored token
     * unchanged.
     */
    private static void registerDeviceToken(String authenticationToken,
                                            Context applicationContext,
                                            String deviceToken,
                                            String pushConfigId,
                                            EventListener<EnablePushNotificationResult> callback) {
        String authentication = String.format("Bearer %s", authenticationToken);

        try {
            AccessToken accessToken = new AccessToken(authenticationToken);
            LOGGER.info(String.format("[FCM] Registering device token [%s] for push.", deviceToken));
            SavePushRegistrationRequest request = new SavePushRegistrationRequest(deviceToken, pushConfigId);
            Response<SavePushRegistrationResponse> response = pushRegistrationAPI(accessToken.getLocation())
                    .save(request, authentication)
                    .execute();
            // The token is stored before the callback fires: unregisterFromPush depends on it.
            if (response.isSuccessful()) {
                saveTokenToSharedPreferences(applicationContext, deviceToken);
                sendResult(callback, Status.SUCCESS, "Push registration successfully saved.");
            } else {
                String errorMessage = String.format("Failed to save device token. Error: %s", response.message());
                LOGGER.error(String.format("[FCM] %s", errorMessage));
                sendResult(callback, Status.ERROR, errorMessage);
            }

        } catch (IOException e) {
            String errorMessage = String.format("Failed to save device token. Connection error: %s", e.getMessage());
            LOGGER.error(String.format("[FCM] %s", errorMessage));
            sendResult(callback, Status.ERROR, errorMessage);
        }
    }

    /**
     * Wraps status and text in a result for the listener; if the listener is null, the result is
     * dropped.
     */
    private static void sendResult(EventListener<EnablePushNotificationResult> callback, Status status, String description) {
        if (callback != null) {
            callback.onEvent(new EnablePushNotificationResult(status, description));
        }
    }

    /**
     * Sends the stored token in the DELETE body with the bearer header, and forgets the stored
     * token only when the server confirms it.
     */
    private static void deletePushRegistration(String authentication,
                                        String deviceToken,
                                        Context applicationContext,
                                        String authenticationToken) {
        try {
            AccessToken accessToken = new AccessToken(authenticationToken);
            LOGGER.info(String.format("[FCM] Unregistering device token [%s] from push.", deviceToken));
            DeletePushRegistrationRequest request = new DeletePushRegistrationRequest(deviceToken);
            Response<DeletePushRegistrationResponse> response = pushRegistrationAPI(accessToken.getLocation()).unregister(request, authentication)
                    .execute();
            // A 2xx reply alone is not enough: the body must say unregistered is true. Otherwise
            // the stored token is kept, and a later unregister sends it again.
            if (response.isSuccessful() && isTokenUnregistered(response.body())) {
                removeTokenFromSharedPreferences(applicationContext);
            } else {
                LOGGER.info(String.format("[FCM] Failed to unregister device token [%s] from push.", deviceToken));
            }
        } catch (IOException e) {
            LOGGER.warn(String.format("[FCM] Failed to unregister device token: %s", e.getMessage()));
        }
    }

    /**
     * Sends the stored old token with the new one and no Authorization header. It stores the new
     * token only on a 2xx reply; on any failure the old one stays stored.
     */
    private static void updateDeviceToken(Context applicationContext, String newToken) {
        try {
            AccessToken token = new AccessToken(newToken);
            // This is null when no token was ever stored, and the request then goes out with a
            // null old token.
            String oldToken = getTokenFromSharedPreferences(applicationContext);
            LOGGER.info(String.format("[FCM] Got old token, OLD one: [%s] (NEW one: [%s]).", oldToken, newToken));
            UpdatePushRegistrationRequest request = new UpdatePushRegistrationRequest(oldToken, newToken);
            Response<UpdatePushRegistrationResponse> response = pushRegistrationAPI(token.getLocation()).update(request).execute();
            if (!response.isSuccessful()) {
                LOGGER.warn(String.format("[FCM] Error updating token registration for NEW token: [%s] (OLD one: [%s]). Message: %s",
                        newToken,
                        oldToken,
                        getErrorMessage(response)));
            } else {
                saveTokenToSharedPreferences(applicationContext, newToken);
            }
        } catch (IOException e) {
            LOGGER.warn(String.format("[FCM] Error updating token registration for NEW token: [%s]. Message: %s", newToken, e.getMessage()));
        }
    }

    /**
     * Formats code and reason, then appends the error body: a 404 with reason Not Found and body x
     * gives "404 Not Found; x". Reading the body can throw, and the caller's IOException handler
     * logs that.
     */
    private static String getErrorMessage(Response<UpdatePushRegistrationResponse> response) throws IOException {
        String message = String.format(Locale.getDefault(), "%d %s", response.code(), response.message());
        if (response.errorBody() != null) {
            message = String.format("%s; %s", message, response.errorBody().string());
        }
        return message;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * read right after sees the new token.
     */
    private static void saveTokenToSharedPreferences(Context applicationContext, String deviceToken) {
        SharedPreferences sharedPreferences = applicationContext.getSharedPreferences(
                OLD_DEVICE_TOKEN_PREF, Context.MODE_PRIVATE);
        sharedPreferences.edit()
                .putString(OLD_DEVICE_TOKEN_PREF, deviceToken)
                .apply();
    }

    private static String getTokenFromSharedPreferences(Context applicationContext) {
        SharedPreferences sharedPreferences = applicationContext.getSharedPreferences(
                OLD_DEVICE_TOKEN_PREF, Context.MODE_PRIVATE);
        return sharedPreferences.getString(OLD_DEVICE_TOKEN_PREF, null);
    }

    private static void removeTokenFromSharedPreferences(Context applicationContext) {
        SharedPreferences sharedPreferences = applicationContext.getSharedPreferences(
                OLD_DEVICE_TOKEN_PREF, Context.MODE_PRIVATE);
        sharedPreferences.edit()
                .remove(OLD_DEVICE_TOKEN_PREF)
                .apply();
    }

    private static boolean isTokenUnregistered(DeletePushRegistrationResponse deletePushRegistrationResponse) {
        return deletePushRegistrationResponse != null && Boolean.TRUE.equals(deletePushRegistrationResponse.getUnregistered());
    }

    /**
     * Builds a new Retrofit client per request so the base URL can follow each token's location;
     * the relative paths in PushRegistrationAPI resolve against it.
     */
    private static PushRegistrationAPI pushRegistrationAPI(String location) {
        return new Retrofit.Builder()
                .baseUrl(getUrl(location))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(PushRegistrationAPI.class);
    }

    /**
     * An empty location selects the default host, and any other value is inserted into the host
     * name after the api- prefix. A null location would throw here.
     */
    private static String getUrl(String location) {
        String url;
        if (location.isEmpty()) {
            url = "https://api.brarotro.com/webrtc/1/";
        } else {
            url = String.format("https://api-%s.brarotro.com/webrtc/1/", location);
        }
        return url;
    }
}
