/*
 * Receives the outcome of a request through three methods: a typed response, a UnirestException,
 * or cancellation.
 */
package com.alibaba.dts.shade.com.mashape.unirest.http.async;

import com.alibaba.dts.shade.com.mashape.unirest.http.HttpResponse;
import com.alibaba.dts.shade.com.mashape.unirest.http.exceptions.UnirestException;

public interface Callback<T> {
   void completed(HttpResponse<T> response);

   void failed(UnirestException e);

   void cancelled();
}
