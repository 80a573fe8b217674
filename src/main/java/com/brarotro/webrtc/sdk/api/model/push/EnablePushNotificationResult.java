/*
 * Immutable result pairing a Status with a text description, both set once by the constructor and
 * returned unchanged by the getters.
 */
package com.brarotro.webrtc.sdk.api.model.push;

/** Result of enabling push notifications. */
public class EnablePushNotificationResult {

    private final Status status;
    private final String description;

    public EnablePushNotificationResult(Status status, String description) {
        this.status = status;
        this.description = description;
    }

    public Status getStatus() {
        return status;
    }

    public String getDescription() {
        return description;
    }
}
