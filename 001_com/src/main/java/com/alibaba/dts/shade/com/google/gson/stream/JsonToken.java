/*
 * Ten token kinds; declaration order fixes each constant's ordinal.
 */
package com.alibaba.dts.shade.com.google.gson.stream;

public enum JsonToken {
   BEGIN_ARRAY,
   END_ARRAY,
   BEGIN_OBJECT,
   END_OBJECT,
   NAME,
   STRING,
   NUMBER,
   BOOLEAN,
   NULL,
   END_DOCUMENT;
}
