/*
 * Buffers log events in a thread-safe list and posts them asynchronously to the gateway's log
 * endpoint through Retrofit. Events come in through addLog, either prebuilt or built from a level
 * and message and filtered by the gateway's configured level. submitLogs sends a snapshot of the
 * buffer. The callback then removes exactly those snapshot events, whether the server accepts
 * them, rejects them, or the request fails after retrying. Events added while a request is in
 * flight therefore stay buffered for the next submitLogs call.
 */
package com.brarotro.webrtc.sdk.impl.call.stats.log;

import com.brarotro.webrtc.sdk.impl.call.stats.log.model.LogEvent;
import com.brarotro.webrtc.sdk.impl.gateway.config.GatewayConfig;
import com.brarotro.webrtc.sdk.impl.util.MapUtility;
import com.brarotro.webrtc.sdk.logging.LogLevel;
import com.brarotro.webrtc.sdk.logging.Logger;
import com.brarotro.webrtc.sdk.logging.RetryableCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class LogService {

    private static final Logger LOGGER = Logger.getLogger(LogService.class.getName());

    /**
     * A copy-on-write list lets addLog, the snapshot copy and the callback's removeAll run on
     * different threads without explicit locking.
     */
    private final List<LogEvent> logEvents = new CopyOnWriteArrayList<>();
    private final LogAPI logAPI;
    private final String token;
    private final GatewayConfig gatewayConfig;

    public LogService(String token, GatewayConfig gatewayConfig) {
        this.token = token;
        this.gatewayConfig = gatewayConfig;

        // Retrofit requires a base URL to build the client; the request itself is given the full
        // URL assembled in submitLogs.
        String baseUrl = String.format("https://%s", gatewayConfig.getApiUrl());

        logAPI = new Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(LogAPI.class);
    }

    public void addLog(LogEvent logEvent) {
        logEvents.add(logEvent);
    }

    public void addLog(LogLevel level, String message, String callId) {

        // Relies on LogLevel constants being declared in increasing severity. A message whose
        // level comes earlier than the configured level is dropped before it reaches the buffer.
        if (level.ordinal() < gatewayConfig.getLogLevel().ordinal()) {
            return;
        }

        Map<String, Object> data = MapUtility.mapOf(
            "level", level.name(),
            "message", message
        );

        addLog(new LogEvent("log", callId, data));
    }

    public void submitLogs() {

        // An empty buffer sends no request at all.
        if (logEvents.isEmpty()) {
            return;
        }

        String url = String.format("https://%s%s", gatewayConfig.getApiUrl(), "/webrtc/1/log");
        // The service token is sent as a Bearer credential with each submission.
        String authorization = String.format("Bearer %s", token);
        // The request carries a snapshot of the buffer. Only those events leave the buffer, in the
        // callback.
        LogRequest logRequest = new LogRequest(new ArrayList<>(logEvents));

        sendRequest(url, authorization, logRequest);
    }

    private void sendRequest(String url, String authorization, LogRequest logRequest) {

        Call<LogResponse> logResponseCall = logAPI.submitLogs(url, logRequest, authorization);

        // enqueue runs the call asynchronously, so submitLogs returns before the buffer changes.
        logResponseCall.enqueue(new RetryableCallback<LogResponse>() {

            @Override
            public void onResponse(Call<LogResponse> call, Response<LogResponse> response) {

                if (response.isSuccessful()) {
                    LOGGER.info("Successfully submitted logs.");
                } else {
                    // For non-2xx responses the error body text is logged; getErrorResponse falls
                    // back to a fixed string.
                    String error = getErrorResponse(response);
                    LOGGER.warn(String.format("Error submitting logs: %s", error));
                }

                // The sent events are removed on error responses too, so rejected events are not
                // sent again.
                logEvents.removeAll(logRequest.getLogEvents());
            }

            @Override
            public void onFailureAfterRetry(Throwable t) {

                // Only the throwable's message is logged, without the stack trace.
                LOGGER.warn(String.format("Failed to submit logs due to network errors: %s", t.getMessage()));

                // Once retries are exhausted, the sent events are discarded.
                logEvents.removeAll(logRequest.getLogEvents());
            }
        });
    }

    /**
     * Returns the error body as text, or "Unknown" when there is no body or reading it throws.
     */
    private String getErrorResponse(Response<LogResponse> response) {

        if (response.errorBody() == null) {
            return "Unknown";
        }

        try {
            // The body is read as a string here, and this is its only read in this class.
            return response.errorBody().string();
        } catch (IOException ignoredException) {
            return "Unknown";
        }
    }
}
