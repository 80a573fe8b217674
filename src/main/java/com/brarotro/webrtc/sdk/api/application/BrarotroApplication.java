/*
 * A single-constant enum that maps the CONVERSATIONS application to the string "conversations",
 * which getApplication returns.
 */
package com.brarotro.webrtc.sdk.api.application;

public enum BrarotroApplication {

    CONVERSATIONS("conversations");

    private final String application;

    BrarotroApplication(String application) {
        this.application = application;
    }

    public String getApplication() {
        return application;
    }
}
