/*
 * Single factory method producing a T for the requested reflective Type.
 */
package com.alibaba.dts.shade.com.google.gson;

import java.lang.reflect.Type;

public interface InstanceCreator<T> {
   T createInstance(Type type);
}
