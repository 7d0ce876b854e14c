/*
 * Names the two cluster kinds. toString gives the lower-case name and getByValue parses it back
 * ignoring case, so each constant round-trips through its text.
 */
package com.alibaba.dts.shade.com.taobao.diamond.client;

/**
 * Diamond集群类型
 * 
 */
public enum ClusterType {
    /**
     * diamond集群
     */
    DIAMOND,
    /**
     * basestone集群
     */
    BASESTONE;

    @Override
    public String toString() {
        return this.name().toLowerCase();
    }


    public static ClusterType getByValue(String value) {
        // A null value throws NullPointerException here rather than IllegalArgumentException.
        if (value.equalsIgnoreCase("diamond")) {
            return ClusterType.DIAMOND;
        }
        else if (value.equalsIgnoreCase("basestone")) {
            return ClusterType.BASESTONE;
        }
        else {
            throw new IllegalArgumentException("illegal cluster type: " + value);
        }
    }

}
