/*
 * Seven HTTP verbs as constants; declaration order fixes their ordinals.
 */
package com.alibaba.dts.shade.com.mashape.unirest.http;

public enum HttpMethod {
   GET,
   POST,
   PUT,
   DELETE,
   PATCH,
   HEAD,
   OPTIONS;
}
