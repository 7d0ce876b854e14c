/*
 * The counter starts at zero and rises atomically, so names are unique within one factory even
 * when threads are made at the same time. Two factories with the same prefix repeat each other's
 * names.
 */
package com.alibaba.dts.common.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the threads it makes prefix-1, prefix-2, ...
 */
public class NamedThreadFactory implements ThreadFactory {

    private final String prefix;
    private final AtomicInteger count = new AtomicInteger();

    public NamedThreadFactory(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, prefix + "-" + count.incrementAndGet());
    }
}
