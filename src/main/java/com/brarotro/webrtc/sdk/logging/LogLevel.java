package com.brarotro.webrtc.sdk.logging;

/**
 * Severity of a log line, in ascending order; names match the server's "logLevel" values.
 */
public enum LogLevel {
    INFO,
    WARN,
    ERROR
}
