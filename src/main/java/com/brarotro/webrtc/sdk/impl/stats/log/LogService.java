/*
 * Queues log events in memory and posts them in batches to the gateway's log endpoint with
 * Retrofit and a bearer token. addLog may run at any time, and submitLogs snapshots the queue into
 * a LogRequest and sends it asynchronously. The callback then removes exactly the sent events from
 * the queue, whether the server accepts them, rejects them or the request fails.
 */
package com.brarotro.webrtc.sdk.impl.stats.log;

import com.brarotro.webrtc.sdk.impl.gateway.config.GatewayConfig;
import com.brarotro.webrtc.sdk.impl.stats.log.model.LogEvent;
import com.brarotro.webrtc.sdk.logging.Logger;
import com.brarotro.webrtc.sdk.logging.RetryableCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class LogService {

    private static final Logger LOGGER = Logger.getLogger(LogService.class.getName());

    private final LogAPI logAPI;
    private final String token;
    /**
     * Copy-on-write so addLog, the snapshot in submitLogs and the removal in the callback can run
     * on different threads without locking.
     */
    private final List<LogEvent> logEvents;
    private final GatewayConfig gatewayConfig;

    public LogService(String token, GatewayConfig gatewayConfig) {
        this.logEvents = new CopyOnWriteArrayList<>();
        this.token = token;
        this.gatewayConfig = gatewayConfig;
        // Retrofit needs a base URL to build the client; each request passes the full endpoint URL
        // built in submitLogs.
        String baseUrl = String.format("https://%s", gatewayConfig.getApiUrl());
        this.logAPI = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(LogAPI.class);
    }

    public void addLog(LogEvent logEvent) {
        this.logEvents.add(logEvent);
    }

    /**
     * With nothing queued, no request is made. The request carries a copy of the queue, and the
     * sent events stay queued until the callback removes them.
     */
    public void submitLogs() {
        if (this.logEvents.isEmpty()) return;
        // The endpoint is the API host plus /webrtc/1/log, always over https.
        String url = String.format("https://%s%s", gatewayConfig.getApiUrl(), "/webrtc/1/log");
        String authorization = String.format("Bearer %s", token);
        LogRequest logRequest = new LogRequest(new ArrayList<>(logEvents));
        sendRequest(url, authorization, logRequest);
    }

    private void sendRequest(String url, String authorization, LogRequest logRequest) {
        // The URL and authorization header value are passed per call rather than fixed on the
        // client.
        Call<LogResponse> logResponseCall = logAPI.submitLogs(url, logRequest, authorization);
        logResponseCall.enqueue(new RetryableCallback<LogResponse>() {
            @Override
            public void onResponse(Call<LogResponse> call, Response<LogResponse> response) {
                if (response.isSuccessful()) {
                    LOGGER.info("Successfully submitted logs.");
                } else {
                    String error = getErrorResponse(response);
                    LOGGER.warn(String.format("Error submitting logs: %s", error));
                }
                // The sent events leave the queue even when the server rejects the batch, so they
                // are dropped, not resent. Events added while the request was pending stay queued.
                logEvents.removeAll(logRequest.getLogEvents());
            }

            @Override
            public void onFailureAfterRetry(Throwable t) {
                LOGGER.warn(String.format("Failed to submit logs due to network errors: %s", t.getMessage()));
                // A network failure drops the batch too, after logging the cause.
                logEvents.removeAll(logRequest.getLogEvents());
            }
        });
    }

    private String getErrorResponse(Response<LogResponse> response) {
        // A missing or unreadable error body is reported as Unknown rather than failing the
        // callback.
        if (response.errorBody() == null) {
            return "Unknown";
        }

        try {
            return response.errorBody().string();
        } catch (IOException e) {
            return "Unknown";
        }
    }
}
