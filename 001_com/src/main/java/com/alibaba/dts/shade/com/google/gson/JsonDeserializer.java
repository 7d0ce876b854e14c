/*
 * Converts a JsonElement to T; nested parts may be delegated through the given context.
 */
package com.alibaba.dts.shade.com.google.gson;

import java.lang.reflect.Type;

public interface JsonDeserializer<T> {
   T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException;
}
