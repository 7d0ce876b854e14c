/*
 * Runtime field annotation with three options: an output name, an ignore flag and a getter method
 * name, defaulting to empty, false and empty.
 */
package com.alibaba.dts.shade.com.taobao.eagleeye;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface JSONDumpField {
    String name() default "";

    boolean ignore() default false;

    String getterMethod() default "";
}
