/*
 * Given a Gson instance and a TypeToken, returns a TypeAdapter for that type.
 */
package com.alibaba.dts.shade.com.google.gson;

import com.alibaba.dts.shade.com.google.gson.reflect.TypeToken;

public interface TypeAdapterFactory {
   <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type);
}
