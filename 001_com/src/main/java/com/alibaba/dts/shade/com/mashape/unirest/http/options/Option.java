/*
 * Eleven option keys; declaration order fixes ordinals, so reordering changes any ordinal-based
 * use.
 */
package com.alibaba.dts.shade.com.mashape.unirest.http.options;

public enum Option {
   HTTPCLIENT,
   ASYNCHTTPCLIENT,
   CONNECTION_TIMEOUT,
   SOCKET_TIMEOUT,
   DEFAULT_HEADERS,
   SYNC_MONITOR,
   ASYNC_MONITOR,
   MAX_TOTAL,
   MAX_PER_ROUTE,
   PROXY,
   OBJECT_MAPPER;
}
