package com.alibaba.fastjson;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Stand-in for the JSON helper's object: wraps a gson JsonObject.
 */
public class JSONObject {
    private final JsonObject object;

    JSONObject(JsonObject object) {
        this.object = object;
    }

    /** The member as text: a string or number as it is, an object or array as JSON, null when absent. */
    public String getString(String key) {
        JsonElement element = object.get(key);
        if (element == null || element.isJsonNull()) {
            return null;
        }
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }
}
