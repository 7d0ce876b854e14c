package com.alibaba.fastjson;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * Stand-in for the JSON helper's static facade: hands on to gson.
 */
public class JSON {
    static final Gson GSON = new Gson();

    public static <T> T parseObject(String text, Class<T> clazz) {
        return GSON.fromJson(text, clazz);
    }

    public static JSONObject parseObject(String text) {
        JsonObject object = GSON.fromJson(text, JsonObject.class);
        return object == null ? null : new JSONObject(object);
    }

    /**
     * A gson JsonElement; fastjson gives its JSONObject, JSONArray or plain value.
     */
    public static Object toJSON(Object object) {
        return GSON.toJsonTree(object);
    }

    public static String toJSONString(Object object) {
        return GSON.toJson(object);
    }
}
