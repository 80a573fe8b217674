/*
 * Gson serializer that builds the stats object by hand: the track id as a plain property, and the
 * call stats and both stats lists handed back to the serialization context. A null track id or
 * list is written as JSON null.
 */
package com.brarotro.webrtc.sdk.impl.stats.serialization;

import com.brarotro.webrtc.sdk.impl.stats.ExtractedStats;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Writes ExtractedStats as {trackId, callStats, remote: [...], local: [...]}; list entries are
 * written with their concrete audio or video type.
 */
public class ExtractedStatsSerializer implements JsonSerializer<ExtractedStats> {

    @Override
    public JsonElement serialize(ExtractedStats stats, Type type, JsonSerializationContext context) {
        JsonObject json = new JsonObject();
        json.addProperty("trackId", stats.getTrackId());
        json.add("callStats", context.serialize(stats.getCallStats()));
        // Passing the list without a declared type lets Gson serialize each entry by its runtime
        // class, not the list's declared element type.
        json.add("remote", context.serialize(stats.getExtractedRemoteStats()));
        json.add("local", context.serialize(stats.getExtractedLocalStats()));
        return json;
    }
}
