/*
 * Keeps the backend's push registration in step with this device's Firebase token. registerForPush
 * fetches the token and saves it with a bearer header, updatePushRegistration swaps the stored
 * token for a new one, and unregisterFromPush deletes the stored one. Each path hands its blocking
 * Retrofit call to Runner.runOnBackendThread. The last token the backend accepted lives in one
 * SharedPreferences entry: a successful save or update writes it, update and unregister read it,
 * and a confirmed delete removes it.
 */
package com.brarotro.webrtc.sdk.impl.fcm;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessaging;
import com.brarotro.webrtc.sdk.api.Status;
import com.brarotro.webrtc.sdk.api.event.EventListener;
import com.brarotro.webrtc.sdk.api.event.rtc.EnablePushNotificationResult;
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
     * Serves both as the SharedPreferences file name and as the key inside it, so each helper
     * below opens the same file and entry.
     */
    private static final String OLD_DEVICE_TOKEN_PREF = "com.brarotro.brarotro-rtc.OLD_DEVICE_TOKEN";

    /**
     * Static-only utility; the constructor throws, so even reflective instantiation fails.
     */
    private PushRegistrationService() {
        throw new IllegalStateException("Cannot instantiate PushRegistrationService class");
    }

    /**
     * Built once when the class loads; the interface's relative "push/registration" paths resolve
     * against this base URL, and Gson serializes request bodies and parses responses.
     */
    private static final PushRegistrationAPI pushRegistrationAPI = new Retrofit.Builder()
            .baseUrl("https://api.brarotro.com/webrtc/1/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(PushRegistrationAPI.class);

    public static void registerForPush(String webrtcToken, Context context, EventListener<EnablePushNotificationResult> listener) {
        LOGGER.info("[FCM] Registering user for push.");
        // Firebase delivers the token asynchronously; the completion callback moves the work onto
        // Runner's backend thread because registerDeviceToken calls execute(), which blocks until
        // the server answers.
        FirebaseMessaging.getInstance()
                .getToken()
                .addOnCompleteListener(task -> Runner.runOnBackendThread(() -> {
                    // A failed task or a null token ends here with one ERROR result; nothing is
                    // sent to the backend or stored.
                    if (!task.isSuccessful() || task.getResult() == null) {
                        String errorMessage = "Could not obtain Firebase device token.";
                        LOGGER.error(String.format("[FCM] %s", errorMessage));
                        sendResult(listener, Status.ERROR, errorMessage);
                        return;
                    }
                    registerDeviceToken(webrtcToken, context, task.getResult(), listener);
                }));
    }

    public static void unregisterFromPush(String authToken, Context context) {
        String authentication = String.format("Bearer %s", authToken);
        // Read on the caller's thread; only the network delete is deferred to the backend thread.
        String oldDeviceToken = getTokenFromSharedPreferences(context);
        if (oldDeviceToken == null) {
            // There was no device token registration to begin with. No point of reaching out to backend.
            return;
        }
        Runner.runOnBackendThread(() -> deletePushRegistration(authentication, oldDeviceToken, context));
    }

    /**
     * Package-private; called by FcmTokenRefresher.onNewToken when Firebase issues a new token. No
     * listener is involved, so failures are only logged.
     */
    static void updatePushRegistration(Context context, String newDeviceToken) {
        LOGGER.info(String.format("[FCM] Updating token registration, NEW one: [%s].", newDeviceToken));
        Runner.runOnBackendThread(() -> updateDeviceToken(context, newDeviceToken));
    }

    private static void registerDeviceToken(String token, Context context, String deviceToken, EventListener<EnablePushNotificationResult> listener) {
        String authentication = String.format("Bearer %s", token);
        try {
            LOGGER.info(String.format("[FCM] Registering device token [%s] for push.", deviceToken));
            SavePushRegistrationRequest saveRequest = new SavePushRegistrationRequest(deviceToken);
            Response<SavePushRegistrationResponse> response = pushRegistrationAPI.save(saveRequest, authentication).execute();
            // The token is stored only after the server accepts it, and before the listener hears
            // SUCCESS, so code reacting to it finds the token stored.
            if (response.isSuccessful()) {
                saveTokenToSharedPreferences(context, deviceToken);
                sendResult(listener, Status.SUCCESS, "Push registration successfully saved.");
            } else {
                // response.message() is the HTTP reason phrase, for example "Unauthorized" for a
                // 401.
                String errorMessage = String.format("Failed to save device token. Error: %s", response.message());
                LOGGER.error(String.format("[FCM] %s", errorMessage));
                sendResult(listener, Status.ERROR, errorMessage);
            }
        } catch (IOException exception) {
            String errorMessage = String.format("Failed to save device token. Connection error: %s", exception.getMessage());
            LOGGER.error(String.format("[FCM] %s", errorMessage));
            sendResult(listener, Status.ERROR, errorMessage);
        }
    }

    /**
     * A null listener is allowed; the result is then dropped.
     */
    private static void sendResult(EventListener<EnablePushNotificationResult> listener, Status status, String description) {
        if (listener != null) {
            listener.onEvent(new EnablePushNotificationResult(status, description));
        }
    }

    private static void deletePushRegistration(String authentication, String deviceToken, Context context) {
        try {
            LOGGER.info(String.format("[FCM] Unregistering device token [%s] from push.", deviceToken));

            DeletePushRegistrationRequest unregisterRequest = new DeletePushRegistrationRequest(deviceToken);
            Response<DeletePushRegistrationResponse> response = pushRegistrationAPI.unregister(unregisterRequest, authentication).execute();
            // The stored token is cleared only when the call succeeds and the body confirms
            // unregistration; in every other case it stays, so a later unregisterFromPush reaches
            // the backend again.
            if (response.isSuccessful() && isTokenUnregistered(response.body())) {
                removeTokenFromSharedPreferences(context);
            } else {
                LOGGER.info(String.format("[FCM] Failed to unregister device token [%s] from push.", deviceToken));
            }
        } catch (IOException e) {
            LOGGER.warn(String.format("[FCM] Failed to unregister device token: %s", e.getMessage()));
        }
    }

    private static void updateDeviceToken(Context context, String newDeviceToken) {
        try {
            // Null if no token was ever saved; the request then carries the null old token as it
            // is.
            String oldDeviceToken = getTokenFromSharedPreferences(context);
            LOGGER.info(String.format("[FCM] Got old token, OLD one: [%s] (NEW one: [%s]).", oldDeviceToken, newDeviceToken));

            UpdatePushRegistrationRequest updateRegistrationRequest = new UpdatePushRegistrationRequest(oldDeviceToken, newDeviceToken);
            Response<UpdatePushRegistrationResponse> response = pushRegistrationAPI.update(updateRegistrationRequest).execute();
            // On failure the stored old token is kept, so the next refresh sends it again as the
            // old value.
            if (!response.isSuccessful()) {
                LOGGER.warn(String.format("[FCM] Error updating token registration for NEW token: [%s] (OLD one: [%s]). Message: %s",
                        newDeviceToken,
                        oldDeviceToken,
                        getErrorMessage(response))
                );
            } else {
                saveTokenToSharedPreferences(context, newDeviceToken);
            }
        } catch (IOException e) {
            LOGGER.warn(String.format("[FCM] Error updating token registration for NEW token: [%s]. Message: %s",
                    newDeviceToken,
                    e.getMessage())
            );
        }
    }

    /**
     * Produces, for example, "404 Not Found; " followed by the error body text. Reading
     * errorBody().string() can throw IOException, which updateDeviceToken catches and logs under
     * its connection-error message instead.
     */
    private static String getErrorMessage(Response<UpdatePushRegistrationResponse> response) throws IOException {
        String message = String.format(Locale.getDefault(), "%d %s", response.code(), response.message());
        if (response.errorBody() != null) {
            message = String.format("%s; %s", message, response.errorBody().string());
        }
        return message;
    }

    private static void saveTokenToSharedPreferences(Context context, String deviceToken) {
        // MODE_PRIVATE keeps the file to this app; apply() updates the in-memory value at once and
        // writes to disk in the background, so a read right after sees the new token.
        SharedPreferences sharedPreferences = context.getSharedPreferences(OLD_DEVICE_TOKEN_PREF, Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(OLD_DEVICE_TOKEN_PREF, deviceToken).apply();
    }

    private static String getTokenFromSharedPreferences(Context context) {
        SharedPreferences pref = context.getSharedPreferences(OLD_DEVICE_TOKEN_PREF, Context.MODE_PRIVATE);
        // Null is the "no registration" marker that unregisterFromPush checks before calling the
        // backend.
        return pref.getString(OLD_DEVICE_TOKEN_PREF, null);
    }

    private static void removeTokenFromSharedPreferences(Context context) {
        SharedPreferences pref = context.getSharedPreferences(OLD_DEVICE_TOKEN_PREF, Context.MODE_PRIVATE);
        pref.edit().remove(OLD_DEVICE_TOKEN_PREF).apply();
    }

    /**
     * A missing body counts as not unregistered, which keeps the stored token.
     */
    private static boolean isTokenUnregistered(DeletePushRegistrationResponse deletePushRegistrationResponse) {
        return deletePushRegistrationResponse != null && deletePushRegistrationResponse.getUnregistered();
    }

}
