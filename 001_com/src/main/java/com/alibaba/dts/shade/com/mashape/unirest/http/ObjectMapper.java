/*
 * Two-way conversion between a String and objects: read into a given class, or write any value
 * out.
 */
package com.alibaba.dts.shade.com.mashape.unirest.http;

public interface ObjectMapper {
   <T> T readValue(String value, Class<T> valueType);

   String writeValue(Object value);
}
