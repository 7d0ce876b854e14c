/*
 * Abstract hook reached through the mutable static INSTANCE, which is null until assigned; callers
 * invoke promoteNameToValue through it.
 */
package com.alibaba.dts.shade.com.google.gson.internal;

import com.alibaba.dts.shade.com.google.gson.stream.JsonReader;

import java.io.IOException;

public abstract class JsonReaderInternalAccess {
   public static JsonReaderInternalAccess INSTANCE;

   public abstract void promoteNameToValue(JsonReader reader) throws IOException;
}
