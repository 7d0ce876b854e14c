/*
 * Two yes/no checks an implementation answers: skip one field, or skip a whole class.
 */
package com.alibaba.dts.shade.com.google.gson;

public interface ExclusionStrategy {
   boolean shouldSkipField(FieldAttributes fieldAttributes);

   boolean shouldSkipClass(Class<?> clazz);
}
