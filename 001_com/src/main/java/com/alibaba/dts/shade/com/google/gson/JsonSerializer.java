/*
 * Builds a JsonElement from a T, using the context for nested values.
 */
package com.alibaba.dts.shade.com.google.gson;

import java.lang.reflect.Type;

public interface JsonSerializer<T> {
   JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context);
}
