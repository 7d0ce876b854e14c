/*
 * Round-trips a single object through Java serialization in memory. objectToBytes closes the
 * stream before copying so that all buffered bytes are flushed. bytesToObject resolves classes in
 * the stream's default way, which BytesUtil4Client overrides.
 */
package com.alibaba.dts.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Task bodies in Java serialization.
 */
public class BytesUtil {

    public static boolean isEmpty(byte[] bytes) {
        return bytes == null || bytes.length == 0;
    }

    public static Object bytesToObject(byte[] bytes) throws Exception {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }

    public static byte[] objectToBytes(Object object) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(object);
        out.close();
        return bytes.toByteArray();
    }
}
