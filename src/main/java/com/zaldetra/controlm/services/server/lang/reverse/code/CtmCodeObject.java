/*
 * Collects named JSON values in insertion order and assembles them into a jakarta.json object on
 * request.
 */
package com.zaldetra.controlm.services.server.lang.reverse.code;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The JSON object being rebuilt from a job's raw properties. Members keep the order they were added in.
 */
public class CtmCodeObject
{
    /**
     * LinkedHashMap keeps first-insertion order, and replacing a name keeps that name in its
     * original position.
     */
    private final Map<String, JsonValue> members = new LinkedHashMap<>();

    /**
     * Puts the array under the given name, replacing any earlier value of that name.
     */
    public void consumeArray(String name, JsonArray array)
    {
        members.put(name, array);
    }

    public JsonObject toJson()
    {
        // A new JsonObject is built on each call. Later consumeArray calls show up in the next
        // toJson, but not in objects already returned.
        JsonObjectBuilder builder = Json.createObjectBuilder();
        members.forEach(builder::add);
        return builder.build();
    }
}
