package com.alibaba.dts.common.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Bodies of the tasks that client code dispatches: their classes are the application's, so they
 * are read through the thread's context class loader.
 */
public class BytesUtil4Client extends BytesUtil {

    public static Object bytesToObject(byte[] bytes) throws Exception {
        final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                try {
                    return Class.forName(desc.getName(), false, classLoader);
                } catch (ClassNotFoundException e) {
                    return super.resolveClass(desc);
                }
            }
        };
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }
}
