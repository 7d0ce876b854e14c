/*
 * Converts an object to a JsonElement, optionally told its declared source Type.
 */
package com.alibaba.dts.shade.com.google.gson;

import java.lang.reflect.Type;

public interface JsonSerializationContext {
   JsonElement serialize(Object src);

   JsonElement serialize(Object src, Type typeOfSrc);
}
