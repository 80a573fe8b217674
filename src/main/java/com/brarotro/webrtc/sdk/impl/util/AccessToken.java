package com.brarotro.webrtc.sdk.impl.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Reads the claims of a JWT access token without verifying its signature. Never throws: a string
 * that is not a JWT gives null identity, display name and URLs, location "" and expiration 0.
 */
public class AccessToken {

    private final String jwt;
    private final JSONObject claims;

    public AccessToken(String jwt) {
        this.jwt = jwt;
        JSONObject parsed;
        try {
            String payload = jwt.split("\\.")[1];
            parsed = new JSONObject(new String(Base64.decode(payload, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), StandardCharsets.UTF_8));
        } catch (Exception e) {
            parsed = new JSONObject();
        }
        this.claims = parsed;
    }

    public String getJwt() {
        return jwt;
    }

    /**
     * The raw token, sent as a WebSocket sub-protocol value.
     */
    public String getEncoded() {
        return jwt;
    }

    public String getIdentity() {
        return claim("identity");
    }

    public String getDisplayName() {
        return claim("displayName");
    }

    /**
     * Expiration in seconds since the epoch, 0 when absent.
     */
    public long getExpiration() {
        return claims.optLong("exp");
    }

    /**
     * Push host location, "" (the default host) when absent.
     */
    public String getLocation() {
        String location = claim("location");
        return location != null ? location : "";
    }

    public String getPortunusUrl() {
        return claim("portunusUrl");
    }

    public String getApiUrl() {
        return claim("apiUrl");
    }

    private String claim(String name) {
        return claims.isNull(name) ? null : claims.optString(name);
    }
}
