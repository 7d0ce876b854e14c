/*
 * Supplies a T through one no-argument construct call.
 */
package com.alibaba.dts.shade.com.google.gson.internal;

public interface ObjectConstructor<T> {
   T construct();
}
