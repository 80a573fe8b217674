/*
 * Buffers log events in memory and uploads them in batches over HTTP. MessageLogEvents named ERROR
 * are also routed to a second buffer, which goes out over the gateway through submitErrors. addLog
 * appends to the shared list, and submitLogs copies that list into one request. The asynchronous
 * callback removes exactly those events once the attempt ends, whatever the outcome. setToken must
 * come before submitLogs, because the upload address and the bearer header are both read from the
 * token.
 */
package com.brarotro.webrtc.sdk.impl.log;

import com.brarotro.webrtc.sdk.impl.gateway.Gateway;
import com.brarotro.webrtc.sdk.impl.util.AccessToken;
import com.brarotro.webrtc.sdk.logging.LogLevel;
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
    // Threads log while a batch is copied for upload or taken out after it: a copy-on-write list
    // keeps them apart.
    private final List<LogEvent> logEvents = new CopyOnWriteArrayList<>();
    private final WsErrorLogger wsErrorLogger = new WsErrorLogger();
    private final LogAPI logAPI;
    private AccessToken token;

    public static LogService shared = new LogService();

    private LogService() {
        String baseUrl = "https://api.brarotro.com";
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        logAPI = retrofit.create(LogAPI.class);
    }

    public void setToken(final AccessToken token) {
        this.token = token;
    }

    /**
     * Only MessageLogEvents whose event name equals ERROR are copied to the error logger; they
     * also stay in the upload buffer.
     */
    public void addLog(LogEvent logEvent) {
        logEvents.add(logEvent);
        if (logEvent instanceof MessageLogEvent && logEvent.getEvent().equals(LogLevel.ERROR.name())) {
            wsErrorLogger.addLog((MessageLogEvent) logEvent);
        }
    }

    public void submitLogs() {
        // Does nothing when the buffer is empty. Otherwise the token must already be set, because
        // a null token would throw on the next line.
        if (logEvents.isEmpty()) {
            return;
        }
        String url = String.format("https://%s%s", token.getApiUrl(), "/webrtc/1/log");
        String authorization = String.format("Bearer %s", token.getJwt());
        // The copy is sent instead of the live list, so Gson serializes a fixed batch while other
        // threads keep adding.
        LogRequest logRequest = new LogRequest(new ArrayList<>(logEvents));
        sendRequest(url, authorization, logRequest);
    }

    public void submitErrors(Gateway gateway) {
        wsErrorLogger.submitLogs(gateway);
    }

    private void sendRequest(String url, String authorization, LogRequest logRequest) {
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
                // The sent events leave the buffer on any server reply, success or not, so rejected
                // events are not resent; events added meanwhile wait for the next upload.
                logEvents.removeAll(logRequest.getLogEvents());
            }

            @Override
            public void onFailureAfterRetry(Throwable t) {
                LOGGER.warn(String.format("Failed to submit logs due to network errors: %s", t.getMessage()));
                // The sent events are also dropped after a network failure.
                logEvents.removeAll(logRequest.getLogEvents());
            }
        });
    }

    /**
     * Reads the error body as text, falling back to Unknown when there is no body or reading it
     * fails.
     */
    private String getErrorResponse(final Response<LogResponse> response) {
        if (response.errorBody() == null) {
            return "Unknown";
        }
        try {
            return response.errorBody().string();
        } catch (IOException ignore) {
            return "Unknown";
        }
    }
}
