/*
 * Maps a reflected Field to whatever String name the implementation chooses.
 */
package com.alibaba.dts.shade.com.google.gson;

import java.lang.reflect.Field;

public interface FieldNamingStrategy {
   String translateName(Field field);
}
