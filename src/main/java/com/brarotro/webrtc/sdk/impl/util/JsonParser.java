package com.brarotro.webrtc.sdk.impl.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a JSON object string into a flat map. Null, blank or invalid input gives null.
 */
public final class JsonParser {

    private JsonParser() {
    }

    /**
     * Values are kept as text (nested objects as their JSON); JSON null becomes null.
     */
    public static Map<String, String> getMap(String json) {
        JSONObject object = parse(json);
        if (object == null) {
            return null;
        }
        Map<String, String> map = new HashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, object.isNull(key) ? null : object.optString(key));
        }
        return map;
    }

    /**
     * Every value must be a number (or numeric text), else the result is null.
     */
    public static Map<String, Double> getNumberMap(String json) {
        JSONObject object = parse(json);
        if (object == null) {
            return null;
        }
        Map<String, Double> map = new HashMap<>();
        try {
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, object.getDouble(key));
            }
        } catch (JSONException e) {
            return null;
        }
        return map;
    }

    private static JSONObject parse(String json) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }
}
