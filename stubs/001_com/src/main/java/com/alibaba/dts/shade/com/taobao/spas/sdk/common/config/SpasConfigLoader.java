package com.alibaba.dts.shade.com.taobao.spas.sdk.common.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the access-key client's settings: a system property of the key, else the key in
 * the properties file that the system property "spas.config" names, else the default.
 */
public class SpasConfigLoader {
    private static volatile Properties fileProperties;

    public static String getProperty(String key) {
        return getProperty(key, null);
    }

    public static String getProperty(String key, String defaultValue) {
        String value = System.getProperty(key);
        if (value == null) {
            value = fileProperties().getProperty(key);
        }
        return value == null ? defaultValue : value;
    }

    private static Properties fileProperties() {
        if (fileProperties == null) {
            Properties properties = new Properties();
            String path = System.getProperty("spas.config");
            if (path != null) {
                try (InputStream in = new FileInputStream(path)) {
                    properties.load(in);
                } catch (IOException e) {
                    throw new IllegalStateException("cannot read spas config " + path, e);
                }
            }
            fileProperties = properties;
        }
        return fileProperties;
    }
}
