package com.alibaba.dts.shade.com.ali.dpath.util;

/**
 * Stand-in for the routing library's class-loader helper.
 */
public class ClassLoaderUtil {

    /** Makes the loader the current thread's context class loader; returns the one it replaces. */
    public static ClassLoader switchContextLoader(ClassLoader loader) {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        return previous;
    }
}
