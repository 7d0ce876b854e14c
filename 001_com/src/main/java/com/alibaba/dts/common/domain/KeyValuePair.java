package com.alibaba.dts.common.domain;

/**
 * Two values that travel together, e.g. an HTTP status and the answer's body.
 */
public class KeyValuePair<K, V> {

    private final K key;

    private final V value;

    public KeyValuePair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }
}
