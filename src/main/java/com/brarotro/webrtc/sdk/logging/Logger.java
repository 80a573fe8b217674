package com.brarotro.webrtc.sdk.logging;

import com.brarotro.webrtc.sdk.impl.util.BiConsumer;

import java.util.logging.Level;

/**
 * SDK logger over java.util.logging. Every line is printed locally when the SDK level allows it,
 * and is handed to the single subscriber (if any) whatever the local level.
 */
public class Logger {

    /**
     * Parent of every SDK logger, held here so its level is not lost to garbage collection.
     */
    private static final java.util.logging.Logger ROOT = java.util.logging.Logger.getLogger("com.brarotro.webrtc.sdk");
    private static volatile BiConsumer<LogLevel, String> subscriber;

    private final java.util.logging.Logger logger;
    private final String name;

    private Logger(String name) {
        this.name = name;
        this.logger = java.util.logging.Logger.getLogger(name);
    }

    public static Logger getLogger(String name) {
        return new Logger(name);
    }

    /**
     * Replaces any earlier subscriber.
     */
    public static void subscribe(BiConsumer<LogLevel, String> logSubscriber) {
        subscriber = logSubscriber;
    }

    public static void unsubscribe() {
        subscriber = null;
    }

    /**
     * Sets the local output level of all SDK loggers; null restores the inherited default.
     */
    public void setLogLevel(Level level) {
        ROOT.setLevel(level);
    }

    public void info(String message) {
        log(LogLevel.INFO, Level.INFO, message);
    }

    public void warn(String message) {
        log(LogLevel.WARN, Level.WARNING, message);
    }

    public void error(String message) {
        log(LogLevel.ERROR, Level.SEVERE, message);
    }

    private void log(LogLevel logLevel, Level level, String message) {
        logger.logp(level, name, null, message);
        BiConsumer<LogLevel, String> current = subscriber;
        if (current != null) {
            current.accept(logLevel, message);
        }
    }
}
