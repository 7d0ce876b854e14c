/*
 * Lets a deserializer hand a nested JsonElement back for conversion to typeOfT.
 */
package com.alibaba.dts.shade.com.google.gson;

import java.lang.reflect.Type;

public interface JsonDeserializationContext {
   <T> T deserialize(JsonElement json, Type typeOfT) throws JsonParseException;
}
