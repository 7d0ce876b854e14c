/*
 * Gives typed read access to a string map of configuration values, which all instances share
 * through a static field. A getter with a default returns the default only when the key is absent.
 * A present key is parsed, and a malformed number throws NumberFormatException.
 */
package com.alibaba.dts.common.domain;

import com.alibaba.dts.shade.com.google.common.collect.Maps;

import java.util.Map;

/**
 * dts configuration 线程不安全
 */
public class DtsConfiguration {

    protected static Map<String, String> configMap = Maps.newHashMap();

    public String getString(String key) {
        return configMap.get(key);
    }

    public String getString(String key, String defaultValue) {
        return configMap.containsKey(key) ? getString(key) : defaultValue;
    }

    /**
     * A present value is trimmed and split on commas, so " a,b " gives ["a","b"]; a missing key
     * gives an empty array.
     */
    public String[] getStringArray(String key) {
        if (configMap.containsKey(key)) {
            return configMap.get(key).trim().split(",");
        }
        return new String[0];
    }

    /**
     * Without a default, a missing key hands null to the parser, which throws
     * NumberFormatException.
     */
    public int getInt(String key) {
        return Integer.valueOf(configMap.get(key));
    }

    public int getInt(String key, int defaultValue) {
        return configMap.containsKey(key) ? getInt(key) : defaultValue;
    }

    public long getLong(String key) {
        return Long.valueOf(configMap.get(key));
    }

    public long getLong(String key, long defaultValue) {
        return configMap.containsKey(key) ? getLong(key) : defaultValue;
    }
}
