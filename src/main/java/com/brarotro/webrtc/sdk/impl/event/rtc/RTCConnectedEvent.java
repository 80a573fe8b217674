/*
 * Holds the details of an established RTC connection: identity, ICE servers, API URL, log level
 * and instance hash. The constructor takes the log level as a name string and parses it once.
 * After that, getters and setters work on the stored values. Only the instance hash is fixed at
 * construction.
 */
package com.brarotro.webrtc.sdk.impl.event.rtc;

import com.brarotro.webrtc.sdk.impl.model.IceServer;
import com.brarotro.webrtc.sdk.logging.LogLevel;

import java.util.List;

public class RTCConnectedEvent {

    private String identity;
    private List<IceServer> iceServers;
    private String apiUrl;
    private LogLevel logLevel;
    /**
     * Final and set only by the constructor, with no setter, unlike the other four fields.
     */
    private final String instanceHash;

    public RTCConnectedEvent(String identity, List<IceServer> iceServers, String apiUrl, String logLevel, String instanceHash) {
        this.identity = identity;
        this.iceServers = iceServers;
        this.apiUrl = apiUrl;
        this.instanceHash = instanceHash;
        // Any unknown or null level name falls back to ERROR instead of failing construction.
        // Matching is case-sensitive.
        try {
            this.logLevel = LogLevel.valueOf(logLevel);
        } catch (Exception e) {
            this.logLevel = LogLevel.ERROR;
        }
    }

    public String getIdentity() {
        return identity;
    }

    public RTCConnectedEvent setIdentity(String identity) {
        this.identity = identity;
        return this;
    }

    /**
     * Returns the stored list reference itself, so changes made by the caller affect this event.
     */
    public List<IceServer> getIceServers() {
        return iceServers;
    }

    public RTCConnectedEvent setIceServers(List<IceServer> iceServers) {
        this.iceServers = iceServers;
        return this;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    /**
     * Unlike setIdentity and setIceServers, this setter and setLogLevel return void, so they
     * cannot be chained.
     */
    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    /**
     * Takes a LogLevel directly, so the constructor's ERROR fallback does not apply here and a
     * null is stored as given.
     */
    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public String getInstanceHash() {
        return instanceHash;
    }
}
