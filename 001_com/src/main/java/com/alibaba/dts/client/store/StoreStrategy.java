package com.alibaba.dts.client.store;

/**
 * How the local store keeps dispatched tasks.
 */
public interface StoreStrategy {
}
